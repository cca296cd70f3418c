import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public VolumeControl volumeControl;
	private Player player;
	private boolean volumeLocked,ready;
	private int volume;
	private String resource;
	private byte type;
	
	public SoundPlayer() {
		volumeLocked=false;
		ready=true;
		
		volume=80;
	}
	
	/**
	 * Any fileType other than 0 or 1 leaves player null; realize then throws and ready becomes
	 * false.
	 */
	public final void load(String resourceFileName,byte fileType) {
		if(player!=null)release();
		resource=resourceFileName;
		type=fileType;
		ready=true;
		
		try {
			switch(fileType) {
				case 0:
					if(!volumeLocked)volume=80;
					
					player=Manager.createPlayer(getClass().getResourceAsStream(resourceFileName),"audio/midi");
					break;
				case 1:
					if(!volumeLocked)volume=100;
					
					player=Manager.createPlayer(getClass().getResourceAsStream(resourceFileName),"audio/x-wav");
					break;
				default:
					break;
			}
			
			//prefetch = open all required resources. To avoid delays when the method start() is used to play the sound.
			
			player.realize();
			player.prefetch();
			// Stays null where the device offers no volume control; play checks for that.
			volumeControl=(VolumeControl)player.getControl("VolumeControl");
		} catch(Exception ex) {
			System.out.println(ex);
			ready=false;
		}
	}
	
	/**
	 * True when there is no player.
	 */
	public final boolean isIdle() {
		//a player closed at the end of its media is idle too
		if(player!=null&&player.getState()!=Player.PREFETCHED&&player.getState()!=Player.CLOSED)return false;
		else return true;
	}
	
	public final void play(int loopCount) {
		if(!ready||player==null)return;
		//the emulator closes a player at the end of its media, where a phone keeps it prefetched
		if(player.getState()==Player.CLOSED)load(resource,type);
		
		try {
			if(volumeControl!=null)volumeControl.setLevel(volume);
			
			// A player already started is left playing, not restarted.
			if(player.getState()==Player.PREFETCHED) {
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch(Exception ex) {
			System.out.println(ex);
		}
	}
	
	public final void stop() {
		if(!ready||player==null)return;
		
		if(player.getState()==Player.STARTED) {
			try {
				player.stop();
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Stop first so close runs on a player that is not started.
	 */
	public final void release() {
		if(player!=null) {
			stop();
			
			while(player.getState()==Player.STARTED); //busy wait until the player has stopped
			player.close();
			
			player=null;
		}
	}
}
