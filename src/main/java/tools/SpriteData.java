/*
 * Loads the tables SpriteAnimator draws from out of big-endian binary resources, and in mode 0
 * also decodes the sprite sheet image. Mode 0 reads base name plus Head.x for region headers, base
 * name plus .x for pieces and sequences, then the image resource; mode 1 reads only the .x file.
 * Read errors are printed, not thrown.
 */
package tools;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 * Класс загрузки данных спрайтов.
 */
public final class SpriteData {
	public short[][] headers=null;
	public short[][][] sprites=null;
	public short[][] sequences=null;
	
	public Image image;
	public byte rawData[];
	
	public SpriteData(String rys, String head, int type) {
	    switch(type) {
	    	case 0:
	    	    loadHeader(rys);
	    	    loadSprites(rys);
	    	    rawData=null;
				rawData = Utils.readResource(head); 
				image = Utils.createImage(rawData);
	    	break;
	    	case 1:
	    	    loadSprites(rys);
	    	break;
	    }
	}
	
	// данные заголовков
	public final void loadHeader(String rys) {
	    try {
	        InputStream is=new Object().getClass().getResourceAsStream(rys+"Head.x");
		DataInputStream dis=new DataInputStream(is);
	    
		headers=null;
		// Layout: a count, then per region four shorts: source x, y, width and height.
		headers=new short[dis.readShort()][4];
		
	        for(int i=0; i<headers.length; i++) {
			headers[i][0]=dis.readShort();
			headers[i][1]=dis.readShort();
			headers[i][2]=dis.readShort();
			headers[i][3]=dis.readShort();
		}
		
		dis.close();
		is=null;
		dis=null;
		System.gc();
	    } catch(Exception e) { e.printStackTrace(); }
	}
	
	// данные спрайтов
	public final void loadSprites(String rys) {
		InputStream is = new Object().getClass().getResourceAsStream(rys+".x");
		DataInputStream dis = new DataInputStream(is);

	    try {
		sprites=null;
		// Layout: frame count, per frame a piece count and per piece three shorts and two bytes,
		// then sequence count, per sequence a length and its frame indices.
		sprites=new short[dis.readShort()][][];
		
		for(int i=0; i<sprites.length; i++) {
			sprites[i]=new short[dis.readShort()][5];
			
			for(int j=0; j<sprites[i].length; j++) {
				sprites[i][j][0]=dis.readShort();
				sprites[i][j][1]=dis.readShort();
				sprites[i][j][2]=dis.readShort();
				// Read as signed bytes, so a stored 0xFF becomes -1, the flip mark render tests.
				sprites[i][j][3]=dis.readByte();
				sprites[i][j][4]=dis.readByte();
			}
		}
		sequences=new short[dis.readShort()][];
		
		for(int i=0; i<sequences.length; i++) {
			sequences[i]=new short[dis.readShort()];
			
			for(int j=0; j<sequences[i].length; j++)
				sequences[i][j]=dis.readShort();
		}
		dis.close();
		is=null;
		dis=null;
		System.gc();
	}  
	catch(Exception e) {e.printStackTrace();}
    }	

	// выгрузка
	public final void unload() {
		headers=null;
		sprites=null;
		sequences=null;
		image=null;
		System.gc();
	}
}
