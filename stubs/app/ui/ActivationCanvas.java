package app.ui;

/*
 * Stand-in for the billing SDK's activation screen. Activation needs the SDK's server,
 * which is not here, so it always fails unless a test has called M.setPaid(true).
 */
final class ActivationCanvas extends GameCanvas {
	ActivationCanvas(GameMidlet game) {
		super(game);
	}

	protected void update() {
		for (int i = 0; i < 6; i++) {
			tick();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (M.isPaid()) {
			activate();
		} else {
			message = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5";
		}
	}

	public void handleAction(String str, int i) {
		message = str;
	}
}
