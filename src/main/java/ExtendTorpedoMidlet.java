import control.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Keeps the advert screen in front of the game until startOriginApp hands control back to the
 * game's own screen.
 */
public class ExtendTorpedoMidlet extends GameMIDlet {
	
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable originCanvas = Display.getDisplay(this).getCurrent();
	public void destroyApp(boolean arg0) {
		super.destroyApp(arg0);
	}

	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() {
		Displayable next = Display.getDisplay(this).getCurrent();
		if(originCanvas == advSlip) {
			super.startApp();	
			return ;
		} else {
			if (next != null) {//继续游戏
				// Records only the first screen that is not the advert, so later resumes never
				// replace the game screen.
				if (originCanvas == null && next != advSlip) {
					originCanvas = next;
				}
			} 
		}
		if(advSlip.isStartScreen()) { //处理广告策略
			Display.getDisplay(this).setCurrent(advSlip);
		} else {
			super.startApp();	
		}
	}
	
	public void startOriginApp() {
		if(originCanvas == null) {
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			// The advert is still current, so the start is retried on a later call.
			if(originCanvas == advSlip) {//切换尚未完成，游戏画面稍后显示
				originCanvas = null;
				return;
			}
		}
		
		Display.getDisplay(this).setCurrent(originCanvas);
		if(!originCanvas.isShown()) {//强制启动
			super.startApp();
		}
	}
	
	public void destroyOriginApp() {
		destroyApp(true);
	}
}
