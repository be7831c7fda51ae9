package elements;

import tools.SpriteAnimator;

public final class Actor extends Actor2 {
    public String name = "aiwen";
    public SpriteAnimator anim = new SpriteAnimator("/AnmiationBin/aiwenx", "/AnmiationImg/aiwenx.png", 0);
}
