import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Builds the game's images from palette-indexed resources. The palette holds a count byte, then
 * one RGB triple per entry; entry 0 is transparent. An image holds its width and height as
 * unsigned shorts, then one palette index byte per pixel, row by row.
 */
public final class ImageBank {
	private int[] palette;

	public ImageBank(String paletteName) {
		try {
			DataInputStream in=new DataInputStream(getClass().getResourceAsStream(paletteName));
			palette=new int[in.readUnsignedByte()];
			for(int i=0;i<palette.length;i++) {
				// Every entry is opaque: bytes 0x12, 0x34, 0x56 give 0xff123456.
				palette[i]=0xff000000|(in.readUnsignedByte()<<16)|(in.readUnsignedByte()<<8)|in.readUnsignedByte();
			}
			// Alpha 0 makes index 0 see-through, because loadImage asks createRGBImage to process
			// alpha.
			palette[0]=0;
			in.close();
		} catch(IOException ex) {
			System.out.println(ex);
		}
	}

	public final Image loadImage(String name) {
		try {
			DataInputStream in=new DataInputStream(getClass().getResourceAsStream(name));
			int width=in.readUnsignedShort();
			int height=in.readUnsignedShort();
			int[] rgb=new int[width*height];
			for(int i=0;i<rgb.length;i++) {
				// Each index byte must be below the palette's count byte.
				rgb[i]=palette[in.readUnsignedByte()];
			}
			in.close();
			return Image.createRGBImage(rgb,width,height,true);
		} catch(IOException ex) {
			System.out.println(ex);
			return null;
		}
	}
}
