/*
 * Shared helpers: reading resource bytes and images, character-count text wrapping, drawing a
 * progress bar, digit strips, a vertical bar and a message box, visibility and rectangle overlap
 * tests, and music control. Music state lives in GameConfig, and restartMusic always stops the
 * current player before starting a new looping one.
 */
package tools;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameConfig;

/*
 * Вспомогательный класс.
 */
public final class Utils {
    public static Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) ;
    public static int fontHeight=font.getHeight()+3;

    public static byte[] readResource(String name) {
        try {
            InputStream is=new Object().getClass().getResourceAsStream(name);
            DataInputStream dis=new DataInputStream(is);
            // Buffer size comes from available() at open; on any failure the name is printed and
            // null returned.
            byte[] mas=new byte[is.available()];
            for(int i=0; i<mas.length; i++) mas[i]=dis.readByte();
            dis.close();
    	    return mas;
        } catch(Exception e) { System.out.println(name); e.printStackTrace();}
        return null;
    }

    public static Image createImage(byte[] rawdata) {
        try {
            Image im = Image.createImage(rawdata, 0, rawdata.length); System.gc();
            return im;
        } catch(Exception e) { e.printStackTrace(); }
        return null;
    }	

    public static String[] wrapText(Font font, int width, String str){
        // Line capacity is the width over one wide glyph's width, breaking by character count;
        // e.g. 156 px and 12-px glyphs give 13, so 30 chars make lines of 13, 13 and 4.
        int charWidth=width/font.charWidth('\u7684');
	String[] strings=new String[str.length()%charWidth==0?str.length()/charWidth:str.length()/charWidth+1];

	for(int i=0; i<strings.length; i++)
	    strings[i]=str.length()<(i*charWidth+charWidth)?str.substring(i*charWidth, str.length()):str.substring(i*charWidth, i*charWidth+charWidth);
	return strings;
    }

    // отрисовка прогрессбара
    public final static void drawProgressBar(Graphics g, int x, int y, Image bg, Image fill, int now, int all, Image numb, Image end) {
        // Background from 10-px slices of bg: its first 10 columns as left cap, columns 10-19 four
        // times in the middle, its last 10 columns as right cap, 60 px in all.
        g.setClip(x, y, 10, 10); g.drawImage(bg, x, y, 0);
                        
        for(int i=0; i<4; i++) {	
            g.setClip(x+10+i*10, y, 10, 10);
            g.drawImage(bg, x+i*10, y, 0);
        }
        g.setClip(x+60-10, y, 10, 10);
        g.drawImage(bg, x+60, y, Graphics.TOP|Graphics.RIGHT);

        // Fill length in px out of 60, about now*60/all; e.g. now 25, all 100 gives 250000/16666 =
        // 15.
        int pos = (now*10000)/((all*10000)/60);
	if(pos > 60) pos = 60;
						
        g.setClip(x, y, pos>10?10:pos, 10);
        g.drawImage(fill, x, y, 0);

        for(int i=10; i<pos-10; i+=10) {
            g.setClip(x+i, y, 10, 10);
            g.drawImage(fill, x+i-6, y, 0);
        } 

        if(pos > 10) {
	    // Last slice width is pos's final digit, 10 when it is 0, at least 2; e.g. pos 15 clips
	    // x+10 to x+15 and shows fill's last 5 columns.
	    int wst = pos%10==0?10:pos%10;
            if(wst<2) wst=2;
            g.setClip(x+pos-wst, y, wst, 10); g.drawImage(fill, x+pos, y, Graphics.TOP|Graphics.RIGHT);
        }
	
        drawNumberRightAligned(g, numb, x+30, y-3, 5, 7, countDigits(now), now);
        drawNumber(g, numb, x+35, y-3, 5, 7, countDigits(all), all);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.drawImage(end, x+30, y-3, 0);
    }
    
    // отрисовка цифрового значения
    public final static void drawNumber(Graphics g, Image number, int x, int y, int delx, int dely, int num, int dig) {
	// number is a strip of delx-wide glyphs, 0 leftmost; num is the digit count, dig the value.
	// E.g. 407 with num 3: dig1 1000 yields 4, then 0, then 7, each shifting the strip left by
	// delx per digit; a larger num pads leading zeros.
	int dig1=10; for(int i=0; i<num-1; i++) dig1*=10;
        
	for(int i=0; i<num; i++) {
            g.setClip(x+i*delx, y, delx, dely);
            g.drawImage(number, x+i*delx-delx*((dig%dig1)/(dig1/10)), y, 0); 
            dig1/=10;
	}
    }
    // отрисовка цифрового значения (выравнивание по правому краю)
    public final static void drawNumberRightAligned(Graphics g, Image number, int x, int y, int delx, int dely, int num, int dig) {
	int dig1=10; for(int i=0; i<num-1; i++) dig1*=10;
        
	for(int i=0; i<num; i++) {
            // Same digits, but glyph i sits num-i widths left of x, so the last digit ends at x.
            g.setClip(x-(num-i)*delx, y, delx, dely);
            g.drawImage(number, x-(num-i)*delx-delx*((dig%dig1)/(dig1/10)), y, 0); 
            dig1/=10;
	}
    }

    // подсчет количества цифр в числе
    public final static int countDigits(int val) {
	int temp=0;
	// Values under 10, including 0 and negatives, give 1.
	while(val>9) {val/=10; temp++;}
	return temp+1;
    }

    // объект на экране
    public final static boolean isOnScreen(int x, int y, int width, int height) {
	// Off screen only when the whole span lies at or past one edge; e.g. x -10 with width 10 ends
	// at 0 and counts as off.
	if((x<=0 && x+width<=0) || (x>=Screen.width && x+width>=Screen.width) || (y<=0 && y+height<=0) || (y>=Screen.height && y+height>=Screen.height))
	    return false;
	return true;
    }
    
    // проверка на пересечение
    public final static boolean rectsOverlap(int a1, int a2, int a3, int a4,
					     int a5, int a6, int a7, int a8,
		                             int b1, int b2, int b3, int b4,
				             int b5, int b6, int b7, int b8) {
	// Each rectangle is four x,y corner pairs; only the first pair, the second x and the third y
	// serve as its bounds. True when any corner of either lies within the other's bounds, edges
	// included.
	int[] matra=new int[]{a1, a2, a3, a4, a5, a6, a7, a8};
        int[] matrb=new int[]{b1, b2, b3, b4, b5, b6, b7, b8};
        
	for(int i=0; i<4; i++) {
            if(matra[i<<1] >= matrb[0] && matra[i<<1] <= matrb[2])
	        if(matra[(i<<1)+1] >= matrb[1] && matra[(i<<1)+1] <= matrb[5]) {
	            return true;
		}
	}
	for(int i=0; i<4; i++) {
            if(matrb[i<<1] >= matra[0] && matrb[i<<1] <= matra[2])
	        if(matrb[(i<<1)+1] >= matra[1] && matrb[(i<<1)+1] <= matra[5]) {
	            return true;
	        }
        }

        return false;
    }
        
    // вертикальный бар
    public final static void drawVerticalBar(int x, int y, int max, int h, int z1, Graphics g, int min) {
        g.setClip(0, 0, Screen.width, Screen.height);

	g.setColor(0xad947b); g.drawLine(x, y-2, x, y+h+2);
	g.setColor(0x291808); g.drawRect(x-1, y-3, 2, h+6);

	// Range is clamped to 1 to avoid dividing by zero; z2 is h/r in 16.16 fixed point, e.g. h 100,
	// max 10, min 0, z1 3 puts a 10-px thumb 30 px down.
	int r = max-min<=0?1:max-min;
	int z2 = (h<<16)/r;

	g.setColor(0x6e3612); g.fillRect(x, y+((z1*z2)>>16), 1, (z2>>16)<0?1:z2>>16);
	g.setColor(0xfcbd6b); g.drawRect(x-1, y-1+((z1*z2)>>16), 2, ((z2>>16)<0?1:z2>>16)+2);
	
	return;
    }
    
    public final static void restartMusic() {
        stopMusic();
        if(GameConfig.soundEnabled) {
            GameConfig.music = new SoundPlayer(GameConfig.musicPath, 0, -1);
            GameConfig.music.play();
        }
    }
    
    public final static void stopMusic() {
        if(GameConfig.music != null) {
            GameConfig.music.stop();
            GameConfig.music.close();
            GameConfig.music = null;
            System.gc();
        }
    }

    public static final void drawMessageBox(Graphics g, String text) {
        g.setFont(font);

        String[] temp = wrapText(font, Screen.width-20, text);
        // Box width follows the first wrapped line's width; each line takes 21 px of height.
        int tw=font.stringWidth(temp[0]),
            th=21*temp.length;

        g.setClip(0, 0, Screen.width, Screen.height);
        
        int x=Screen.centerX-tw/2,
            y=Screen.centerY-th/2;

        g.setColor(0x0CC600); g.fillRect(x-10, y-4, tw+20, th+8);
        g.setColor(0xFFFF00); g.fillRect(x-9, y-3, tw+18, th+6);
        g.setColor(0x660000); g.fillRect(x-8, y-2, tw+16, th+4);
        
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, Screen.width, Screen.height);
        for(int i=0; i<temp.length; i++)
            g.drawString(temp[i], Screen.centerX, Screen.centerY-(temp.length*21)/2+i*21, Graphics.TOP|Graphics.HCENTER);
    }
}
