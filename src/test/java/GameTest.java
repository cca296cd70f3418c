import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the real MIDlet in MicroEmulator without a window, as the phone does: keys go to the
 * GameScreen, the game thread runs its frames, and the tests read the game's state. The MIDlet
 * starts once for the whole class; the exit test runs last since it closes the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static final int LEFT_SOFT = -6;
	/**
	 * The server's handler thread adds uploads while the test thread reads and clears them.
	 */
	static final List<String> uploads = new CopyOnWriteArrayList<>();
	static GameScreen game;
	static int fire;
	static HttpServer server;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The MIDlet and server start only once, even if this runs again.
		if (game != null) return;
		// Port 0 takes any free port; the JAD below gives the game that port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rxscadd.php", exchange -> {
			uploads.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// The length 6 is the byte count of "200 OK".
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("200 OK".getBytes());
			exchange.close();
		});
		server.start();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			// Score-Server-URL points the game's uploads at the local server above.
			out.write("MIDlet-1: Game, /rxicon.png, Startup\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
					+ "Score-Server-URL: http://localhost:" + server.getAddress().getPort() + "/\n");
		}
		// The system class loader lets the game's static GameScreen fields be the ones these tests
		// read and set.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Startup"});
		waitFor(() -> GameScreen.startup != null && GameScreen.startup.game != null, "the MIDlet");
		game = GameScreen.startup.game;
		// FIRE's key code comes from the canvas rather than being fixed here.
		fire = game.getKeyCode(Canvas.FIRE);
	}

	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (state " + GameScreen.state + ")");
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void press(int key) {
		game.keyPressed(key);
		// Each key is held and then released for 120 ms, giving the game thread time to see both.
		sleep(120);
		game.keyReleased(key);
		sleep(120);
	}

	/** Pages with FIRE while the condition holds; returns the presses. */
	static int fireWhile(BooleanSupplier condition) {
		int presses = 0;
		for (; condition.getAsBoolean(); presses++) {
			// Stops a screen that never leaves its state from paging forever.
			assertTrue("paged within 30 presses", presses < 30);
			press(fire);
		}
		return presses;
	}

	static void state(int s) {
		waitFor(() -> GameScreen.state == s, "state " + s);
	}

	/** Play: state 4 sets state 5 before it builds the stage, so the frame under way must end too. */
	static void play() {
		state(5);
		long first = GameScreen.frameStart;
		waitFor(() -> GameScreen.frameStart != first, "a new frame");
		long second = GameScreen.frameStart;
		waitFor(() -> GameScreen.frameStart != second, "a new frame");
	}

	/** Answers the start screens if they are still up, or leaves play through the menu key. */
	static void menu() {
		long end = System.currentTimeMillis() + 15000;
		while (GameScreen.state != 3) {
			assertTrue("the menu, from state " + GameScreen.state, System.currentTimeMillis() < end);
			if (GameScreen.state == 5) press(Canvas.KEY_STAR);
			if (GameScreen.state == 1) press(LEFT_SOFT);
			if (GameScreen.state == 98) press(fire);
			sleep(20);
		}
	}

	/** A new game from the menu, as after a finished one. */
	static void newGame() {
		menu();
		// With levelActive false, key 1 starts a new game; f1 shows it resumes when levelActive is
		// true.
		GameScreen.levelActive = false;
		press(Canvas.KEY_NUM1);
		play();
		// Waiting for the stage track to end lets later music checks see only the tracks that
		// follow.
		waitFor(() -> GameScreen.soundPlayer.isIdle(), "the stage track to end");
		sleep(100);
	}

	/** Puts the player standing in tile row `row` at column `col` of the stage. */
	static void place(int col, int row) {
		GameScreen.verticalSpeed = 0;
		GameScreen.horizontalSpeed = 0;
		// Tiles are 16 pixels: place(2, 4) gives x 32 and y 56, where a new game starts.
		GameScreen.playerX = col << 4;
		GameScreen.playerY = (row << 4) - 8;
	}

	static void music(int track) {
		waitFor(() -> GameScreen.currentMusic == track, "track " + track);
	}

	static List<GameSprite> sprites(int type) {
		List<GameSprite> found = new ArrayList<>();
		for (int i = 0; i < GameScreen.sprites.size; i++) {
			GameSprite s = (GameSprite) GameScreen.sprites.get(i);
			if (s != null && s.type == type) found.add(s);
		}
		return found;
	}

	static GameSprite sprite(int type) {
		List<GameSprite> found = sprites(type);
		return found.isEmpty() ? null : found.get(0);
	}

	static int tiles(int value) {
		int n = 0;
		for (int t : GameScreen.mapTiles) if (t == value) n++;
		return n;
	}

	static int score() {
		GameScreen.updateScoreString();
		return GameScreen.currentScore;
	}

	static int bombs() {
		// The count is two decimal digits: {2, 4} is 24.
		return GameScreen.bombDigits[0] * 10 + GameScreen.bombDigits[1];
	}

	static DataInputStream saved() throws Exception {
		// Record 1 holds an int, the high score, the player's name, an int, then the sound flag.
		RecordStore rs = RecordStore.openRecordStore("RBoy3", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new java.io.ByteArrayInputStream(data));
	}

	static void onSpikesUntil(BooleanSupplier hurt) {
		long end = System.currentTimeMillis() + 15000;
		while (!hurt.getAsBoolean()) {
			assertTrue("hurt on the spikes", System.currentTimeMillis() < end);
			// The player is put back every 30 ms so movement cannot carry them off the spikes at
			// column 21.
			place(21, 4);
			sleep(30);
		}
	}

	/** Touches the stage's exit box and waits for the stage-clear screen to pass. */
	static void clearStage() {
		GameSprite box = sprite(14);
		assertNotNull("exit box on stage " + GameScreen.stage, box);
		int stage = GameScreen.stage;
		// The player is placed one tile right of and two tiles below the box's origin, touching
		// it.
		place((box.x + 16) >> 4, (box.y + 32) >> 4);
		waitFor(() -> GameScreen.state != 5, "the exit box to open");
		// After stage 5 the name form follows, not the stage-clear screen.
		if (stage < 5) {
			state(8);
			waitFor(() -> GameScreen.boxSettled, "the stage-clear box");
			// FIRE is held until the state changes, so that one press ends the stage clear.
			game.keyPressed(fire);
			waitFor(() -> GameScreen.state != 8, "FIRE to end the stage clear");
			game.keyReleased(fire);
			play();
			assertEquals(stage + 1, GameScreen.stage);
		}
	}

	/** Splash, sound question, loading, demo notice, menu; the record store made. */
	@Test
	public void a1StartReachesTheMenu() throws Exception {
		waitFor(() -> GameScreen.state == 1, "the sound question");
		assertEquals(-6, GameScreen.softKey1Code);
		press(LEFT_SOFT);
		assertTrue(GameScreen.soundOn);
		state(98);
		for (int slot : new int[] {0, 1, 7, 8, 9, 10, 12, 13, 14, 15}) assertNotNull("sprite image " + slot, GameScreen.spriteImages[slot]);
		assertNotNull(GameScreen.tileImages[2]);
		assertNotNull(GameScreen.tileImages[3]);
		waitFor(() -> GameScreen.menuSelection > 0, "the demo notice's second page");
		fireWhile(() -> GameScreen.state == 98);
		state(3);
		DataInputStream in = saved();
		// A new save holds two zeros and an empty name.
		assertEquals(0, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals("", in.readUTF());
	}

	/** The instructions, paged with FIRE, then the menu. */
	@Test
	public void b1InstructionsArePagedBackToTheMenu() {
		menu();
		press(Canvas.KEY_NUM2);
		state(6);
		waitFor(() -> GameScreen.boxSettled && GameScreen.menuSelection > 0, "the first page");
		assertTrue("several pages", fireWhile(() -> GameScreen.state == 6) > 2);
		state(3);
	}

	/** Sound off is saved at once, and then no track loads. */
	@Test
	public void b2SoundOffIsSavedAndSilencesMusic() throws Exception {
		menu();
		assertTrue(GameScreen.soundOn);
		press(Canvas.KEY_NUM3);
		assertFalse(GameScreen.soundOn);
		DataInputStream in = saved();
		in.readInt();
		in.readInt();
		in.readUTF();
		in.readInt();
		assertFalse(in.readBoolean());
		// Setting -1 makes any track that loads show up as a change.
		GameScreen.currentMusic = -1;
		newGame();
		assertEquals(-1, GameScreen.currentMusic);
		menu();
		press(Canvas.KEY_NUM3);
		assertTrue(GameScreen.soundOn);
	}

	/** A new game starts world 1, stage 0, and plays the stage track, also after a sound failed to load. */
	@Test
	public void c1NewGameStartsStageZeroWithMusic() throws Exception {
		// The load of a missing resource must not stop the stage track from playing later.
		GameScreen.soundPlayer.load("/missing", (byte) 0);
		GameScreen.currentMusic = -1;
		newGame();
		assertEquals(1, GameScreen.world);
		assertEquals(0, GameScreen.stage);
		assertEquals(3, GameScreen.extraLives);
		assertEquals(32, GameScreen.playerX);
		assertEquals(56, GameScreen.playerY);
		music(7);
		assertNotNull("the track's player prefetched", GameScreen.soundPlayer.volumeControl);
		Field player = SoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		// A player that reached CLOSED has played its track through.
		assertEquals("the track played to its end", Player.CLOSED, ((Player) player.get(GameScreen.soundPlayer)).getState());
		assertNotNull(sprite(14));
	}

	/** Thrust lifts, gravity brings back to the floor, conveyors push, walls block. */
	@Test
	public void c2ThrustGravityConveyorsAndWalls() {
		newGame();
		int camera = GameScreen.cameraX;
		game.keyPressed(fire);
		waitFor(() -> GameScreen.playerY < 50, "the thrust");
		game.keyReleased(fire);
		assertTrue("the exhaust", GameScreen.particles.size > 0);
		waitFor(() -> GameScreen.playerX > 40, "the conveyor's push");
		waitFor(() -> GameScreen.onGround && GameScreen.playerY == 56, "the floor");
		// (9 << 4) - 24 is 120: the player stops 24 pixels left of column 9.
		waitFor(() -> GameScreen.playerX == (9 << 4) - 24, "the block at column 9");
		sleep(300);
		assertEquals("the block holds the player", (9 << 4) - 24, GameScreen.playerX);
		assertTrue("the view follows", GameScreen.cameraX > camera);
	}

	/** The exhaust particles end and are removed, so the pool stays small. */
	@Test
	public void c3ParticlesEndWhileThrustIsHeld() {
		newGame();
		game.keyPressed(fire);
		sleep(3000);
		game.keyReleased(fire);
		// After 3 seconds of thrust, the pool must stay below 30.
		assertTrue("particle pool " + GameScreen.particles.size, GameScreen.particles.size < 30);
	}

	/** A bomb is taken once, scores one and counts one; 25 bombs give a life. */
	@Test
	public void d1BombsCountAndGiveALife() {
		newGame();
		int bombTiles = tiles(26);
		place(6, 4);
		waitFor(() -> bombs() == 1, "the bomb");
		assertEquals(bombTiles - 1, tiles(26));
		assertEquals(1, score());
		// Setting the count to 24 makes the next bomb the 25th, which gives a life and resets the
		// count to 0.
		GameScreen.bombDigits[0] = 2;
		GameScreen.bombDigits[1] = 4;
		place(5, 4);
		waitFor(() -> GameScreen.extraLives == 4, "the extra life");
		assertEquals(0, bombs());
		assertEquals(2, score());
	}

	/** Spikes cost a life and rebuild the stage, keeping score and bombs; a shield absorbs one hit. */
	@Test
	public void d2SpikesHurtAndTheShieldAbsorbs() {
		newGame();
		place(6, 4);
		waitFor(() -> bombs() == 1, "the bomb");
		GameScreen.hasShield = true;
		onSpikesUntil(() -> !GameScreen.hasShield);
		assertEquals(3, GameScreen.extraLives);
		music(8);
		waitFor(() -> GameScreen.invulnerableTimer == 0, "the shield's grace");
		onSpikesUntil(() -> GameScreen.extraLives == 2);
		state(4);
		play();
		assertEquals(1, bombs());
		assertEquals(1, score());
		// The map is 32 tiles wide: column 5, row 4 is index 5 + 128 = 133.
		assertEquals(26, GameScreen.mapTiles[5 + (4 << 5)]);
		assertEquals("the taken bomb stays taken", 255, GameScreen.mapTiles[6 + (4 << 5)]);
	}

	/** A spider turns at a left-edge marker; touching one costs a life; hovering in the flame above one kills it. */
	@Test
	public void d3EnemiesHurtAndAreWornDown() {
		newGame();
		GameSprite spider = sprite(0), devil = sprite(2);
		int spiderX = spider.x, devilY = devil.y;
		waitFor(() -> spider.x != spiderX && devil.y != devilY, "the spider and the dust devil to move");
		// Writes marker 41 down column 8, rows 12 to 14, in the spider's path.
		for (int row = 12; row < 15; row++) GameScreen.mapTiles[8 + (row << 5)] = 41;
		waitFor(() -> spider.vx > 0, "the spider to turn at the marker");
		// The spider must turn at or right of x 144, the left edge of column 9.
		assertTrue("turned before the marker's column, at x " + spider.x, spider.x >= 9 << 4);
		long end = System.currentTimeMillis() + 15000;
		while (!spider.dead && GameScreen.state == 5) {
			assertTrue("the spider worn down", System.currentTimeMillis() < end);
			GameScreen.verticalSpeed = 0;
			GameScreen.playerX = spider.x;
			// Keeps the player hovering 36 pixels above the spider until it dies.
			GameScreen.playerY = spider.y - 36;
			sleep(2);
		}
		waitFor(() -> GameScreen.kills == 1, "the kill");
		assertEquals(100, score());
		assertEquals(3, GameScreen.extraLives);
		music(10);
		GameSprite cloud = sprite(1);
		sleep(500); // playMusic names the track before it starts it
		waitFor(() -> GameScreen.soundPlayer.isIdle(), "the kill's track to end");
		GameScreen.playerX = cloud.x;
		GameScreen.playerY = cloud.y;
		waitFor(() -> GameScreen.extraLives == 2, "the cloud's touch");
		music(2);
	}

	/** A hidden trigger of map value 49 spawns a cloud. */
	@Test
	public void d4HiddenTriggerSpawnsACloud() {
		newGame();
		GameSprite trigger = sprite(7);
		assertNotNull(trigger);
		int clouds = sprites(1).size();
		// The player is placed three tiles right of the trigger's column, on row 9.
		place((trigger.x + 48) >> 4, 9);
		waitFor(() -> sprites(1).size() == clouds + 1, "the spawned cloud");
		assertTrue(trigger.dead);
	}

	/** The shield pickup pauses with its text; FIRE resumes and the shield is given. */
	@Test
	public void d5PickupPausesThenTakesEffect() {
		newGame();
		GameSprite pickup = sprite(8);
		place(pickup.x >> 4, 4);
		waitFor(() -> GameScreen.paused, "the pause");
		assertEquals(16, GameScreen.pauseReason);
		music(5);
		waitFor(() -> GameScreen.boxSettled, "the text box");
		fireWhile(() -> GameScreen.paused);
		music(6);
		waitFor(() -> GameScreen.hasShield, "the shield");
	}

	/** The reverse pickup turns every conveyor around. */
	@Test
	public void d6ReversePickupSwapsConveyors() {
		newGame();
		int right = tiles(27), left = tiles(28);
		GameSprite pickup = sprite(12);
		place(pickup.x >> 4, (pickup.y >> 4) + 1);
		waitFor(() -> GameScreen.paused, "the pause");
		assertEquals(19, GameScreen.pauseReason);
		waitFor(() -> GameScreen.boxSettled, "the text box");
		fireWhile(() -> GameScreen.paused);
		waitFor(() -> tiles(27) == left, "the swap");
		assertEquals(right, tiles(28));
	}

	/** Touching the ice removes every breakable tile. */
	@Test
	public void d7IceRemovesBreakableTiles() {
		newGame();
		assertEquals(4, tiles(18));
		GameSprite ice = sprite(6);
		place(ice.x >> 4, (ice.y >> 4) + 1);
		waitFor(() -> tiles(18) == 0, "the ice");
		music(9);
	}

	/** A stage cleared with 12 bombs pays 120 and carries the 12 bombs on. */
	@Test
	public void e1StageClearPaysTenForEachBomb() {
		newGame();
		GameScreen.bombDigits[0] = 1;
		GameScreen.bombDigits[1] = 2;
		clearStage();
		assertEquals(120, score());
		assertEquals(12, bombs());
	}

	/** Every stage ends in the stage clear; after stage 5 the name form, and OK uploads. */
	@Test
	public void e2AllStagesThenNameEntryAndUpload() throws Exception {
		newGame();
		for (int stage = 0; stage < 6; stage++) {
			GameScreen.bombDigits[0] = 0;
			GameScreen.bombDigits[1] = 3;
			clearStage();
		}
		waitFor(() -> GameScreen.startup.display.getCurrent() instanceof RegistrationForm, "the name form");
		assertFalse(GameScreen.levelActive);
		uploads.clear();
		// The & and = in the name check that the upload encodes the form's values.
		RegistrationForm.nickname.setString("pilot a&b=c");
		game.commandAction(RegistrationForm.okCommand, GameScreen.startup.display.getCurrent());
		waitFor(() -> GameScreen.startup.display.getCurrent() == game, "the canvas");
		state(3);
		waitFor(() -> uploads.size() == 1, "the upload");
		Map<String, String> form = new HashMap<>();
		// Splitting on & and = works only because the values arrive encoded.
		for (String pair : uploads.get(0).split("&")) form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
		assertEquals(uploads.get(0), "pilot a&b=c", form.get("pid"));
		assertEquals("" + GameScreen.highScore, form.get("score"));
		DataInputStream in = saved();
		in.readInt();
		assertEquals(GameScreen.highScore, in.readInt());
		assertEquals("pilot a&b=c", in.readUTF());
	}

	/** Game over plays the fall, then name entry; a lower score keeps the high score; a failed upload still returns. */
	@Test
	public void e3GameOverKeepsTheHighScore() throws Exception {
		newGame();
		int best = GameScreen.highScore;
		place(6, 4);
		waitFor(() -> score() == 1, "the bomb");
		GameScreen.extraLives = 1;
		onSpikesUntil(() -> GameScreen.respawnTimer > 0);
		waitFor(() -> GameScreen.startup.display.getCurrent() instanceof RegistrationForm, "the name form");
		assertEquals("pilot a&b=c", RegistrationForm.nickname.getString());
		assertTrue(best > 1);
		assertEquals(best, GameScreen.highScore);
		state(3); // the last upload's result is still there, so the menu shows behind the form
		// With the server stopped the upload fails, yet the game must still return to the menu.
		server.stop(0);
		game.commandAction(RegistrationForm.okCommand, GameScreen.startup.display.getCurrent());
		state(3);
		// Reloading the save shows that the kept high score was written.
		GameScreen.loadSave();
		assertEquals(best, GameScreen.highScore);
	}

	/** Releasing * in play opens the menu and key 1 resumes; the phone's pause does the same. */
	@Test
	public void f1PauseOpensTheMenuAndKeyOneResumes() {
		newGame();
		press(Canvas.KEY_STAR);
		state(3);
		press(Canvas.KEY_NUM1);
		state(5);
		// The phone's pause must open the menu and leave the level active for key 1 to resume.
		GameScreen.startup.pauseApp();
		state(3);
		assertTrue(GameScreen.levelActive);
		press(Canvas.KEY_NUM1);
		state(5);
	}

	/** Exit saves progress, pages the closing text and closes the MIDlet. */
	@Test
	public void z9ExitSavesAndCloses() throws Exception {
		menu();
		press(Canvas.KEY_NUM4);
		state(99);
		// Each FIRE pages the closing text until the game stops running.
		fireWhile(() -> GameScreen.running);
		DataInputStream in = saved();
		in.readInt();
		assertEquals(GameScreen.highScore, in.readInt());
	}
}
