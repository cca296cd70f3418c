/*
 * Builds an LCDUI form with a logo, an info text and a nickname field prefilled with the given
 * value, plus an OK command. The caller handles the command and reads the entry through the static
 * nickname field. The three items are appended only after all of them, including the logo image,
 * are created.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm extends Form {
	public static String registrationInfo="If you are registered at rumblex.com enter your player-id. If not just enter your nickname.";
	public static final Command okCommand=new Command("Ok",Command.OK,2);
	
	private static ImageItem logo;
	public static TextField nickname;
	private static StringItem infoItem;
	
	public RegistrationForm(String nicknameArg) {
		super("RumbleX Network");
		
		try {
			infoItem=new StringItem("(www.rumblex.com)\n",registrationInfo);
			logo=new ImageItem("RumbleX",Image.createImage("/rxicon.png"),Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER,"RumbleX");
			// Accepts up to 80 characters of any input.
			nickname=new TextField("Nickname",nicknameArg,80,TextField.ANY);
			
			append(logo);
			append(infoItem);
			append(nickname);
			addCommand(okCommand);
		} catch(IOException ex) {
		}
	}
}
