/*
 * Posts a score as a URL-encoded form to a web service on a background thread. Static setters
 * store the game ID, user ID, password and dump text; prepareScore then builds the target URL and
 * request body, and send starts a thread whose run() posts once, reads the reply and sets
 * finished. Calls must come in that order, since run() uses the URL and body left by the last
 * successful prepareScore.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable {
	private static String baseUrl="http://www.rumblex.com/",
		url,version="11",dump="",password="",response;
	public static String requestBody;
	/**
	 * -99 marks an ID as unset.
	 */
	private static int sgd=-99,gameId=-99,userId=-99;
	private static boolean running;
	
	public boolean finished;
	
	private static Thread thread=null;

	public ScoreSubmitter() {
		thread=null;
	}
	
	public static final void setGameId(int gameIdArg) {
		gameId=gameIdArg;
	}
	
	public static final void setUserId(int userIdArg) {
		userId=userIdArg;
	}
	
	public static final void setPassword(String passwordArg) {
		password=passwordArg;
	}
	
	public static final void setDump(String dumpArg) {
		dump=dumpArg;
	}
	
	public static final void setBaseUrl(String baseUrlArg) {
		// null keeps the current base URL.
		if(baseUrlArg!=null)baseUrl=baseUrlArg;
	}
	
	public final void send() {
		finished=false;
		// Clearing thread makes start() always create a new thread, and an earlier run loop leaves
		// at its next check because it is no longer the current thread.
		thread=null;
		start();
	}
	
	private final void start() {
		if(thread==null) {
			thread=new Thread(this);
			running=true;
			thread.start();
		}
	}

	public static final void prepareScore(String playerId,int gameScore,String scp) {
		// Without user ID, password and game ID nothing is built, and the previous URL and body
		// stay in place.
		if(userId==-99)return;
		if(password.equals(""))return;
		if(gameId==-99)return;
		
		String temp="gid="+gameId;
		temp+="&cid="+userId;
		temp+="&cpw="+encode(password);
		
		//sgd is only sent when it is set
		if(sgd>=0) temp+="&sgd="+sgd;
		
		temp+="&pid="+encode(playerId);
		temp+="&score="+Integer.toString(gameScore);
		temp+="&scp="+encode(scp);
		temp+="&rxv="+version;
		
		temp+="&dump="+encode(dump);
		
		url=baseUrl+"rxscadd.php";
		requestBody=temp;
	}
	
	//form values are sent percent-encoded as UTF-8, so spaces, '&' and '=' stay inside their value
	private static final String encode(String value) {
		StringBuffer encoded=new StringBuffer();
		byte[] bytes;
		try {
			bytes=value.getBytes("UTF-8");
		} catch(UnsupportedEncodingException e) {
			bytes=value.getBytes();
		}
		for(int i=0;i<bytes.length;i++) {
			// Masking makes the byte unsigned so bytes above 127 map to two hex digits: a space
			// becomes %20, '&' becomes %26, and a two-byte UTF-8 letter becomes two %XX groups.
			int b=bytes[i]&0xff;
			if((b>='a'&&b<='z')||(b>='A'&&b<='Z')||(b>='0'&&b<='9')||b=='-'||b=='_'||b=='.'||b=='*')encoded.append((char)b);
			else encoded.append('%').append("0123456789ABCDEF".charAt(b>>4)).append("0123456789ABCDEF".charAt(b&15));
		}
		return encoded.toString();
	}
	
	public final void run() {
		HttpConnection connection=null;
		DataInputStream in=null;
		DataOutputStream out=null;
		
		StringBuffer buffer = new StringBuffer();
		response="";
		
		int ch;

		Thread thisThread=Thread.currentThread();
		
		// finally always clears running, so the body runs at most once per thread.
		while(thread==thisThread&&running) {
			try {
				// The body is ASCII here, since its values are either numbers or percent-encoded.
				byte[] postdata=requestBody.getBytes();
				
				//create the connection object
				connection=(HttpConnection)Connector.open(url);
				
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				out=connection.openDataOutputStream();
				out.write(postdata);
				out.close();
				
				//get the input stream
				in=new DataInputStream(connection.openInputStream());
				
				while((ch=in.read())!=-1)buffer.append((char)ch);
	
				response=buffer.toString();

				try {
					if(response!="") {
						// The reply is read as a three-digit code, one separator character, then a
						// message; any parse error is ignored.
						int responseCode=Integer.parseInt(response.substring(0,3));
						String responseMessage=response.substring(4,response.length());
					}
				} catch(Exception e) {
				}
			} catch(Exception ex) {
				running=false;
			} finally {
				try {
					if(connection!=null)connection.close();
					connection=null;
				} catch(IOException ioe) { }
				try {
					if(in!=null)in.close();
					in=null;
				} catch(IOException ioe) { }
				try {
					if(out!=null)out.close();
					out=null;
				} catch(IOException ioe) { }
				running=false;
				// finished is set on success and on failure alike, so polling it only shows that
				// the attempt is over.
				finished=true;
			}
		}
	}
}
