/*
 * JUnit tests that drive Glitzer2 as its host would and check what it does through its public
 * fields. neu builds the applet with proxy stub and context objects: the stub answers parameter
 * lookups from a map, and the context records page requests. starte shows the applet in a frame,
 * calls init and start, and waits for its ready flag. Tests then dispatch mouse events or write
 * particle arrays directly, poll t, active, x, y, vX, vY, P and Auszeit through warte, or paint
 * into an off-screen image. ende stops the applet and disposes the frame after each test.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

// Runs Glitzer2 in a Frame 200 x 150; the test plays only the host's part.
public class Glitzer2Test
{
	Frame rahmen = new Frame();
	Glitzer2 glitzer;
	/**
	 * Holds the argument array of each showDocument call, in call order: index 0 is the URL, index
	 * 1 the target frame name.
	 */
	List<Object[]> gezeigt = new ArrayList<>();

	// an applet whose page hands the JNLP's parameters, changed by name/value pairs
	Glitzer2 neu(String... werte)
	{
		// Copied into a HashMap because Map.of is immutable and rejects null values, while
		// overrides such as ("Ageing", null) must store null.
		Map<String, String> parameter = new HashMap<>(Map.of("nPartikel", "2000", "Streuung", "35",
			"Mausdynamik", "y", "Ageing", "30", "Frequency", "20", "Gravity", "10"));
		// Arguments come as name/value pairs; a null value makes getParameter return null for that
		// name.
		for (int i=0; i<werte.length; i+=2) parameter.put(werte[i], werte[i+1]);
		// Only showDocument is recorded; every other context method returns null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] {AppletContext.class},
			(p, m, a) ->
			{
				if (m.getName().equals("showDocument")) gezeigt.add(a);
				return null;
			});
		glitzer = new Glitzer2();
		// The stub serves getParameter from the map and getAppletContext with the recording
		// context; other calls return null.
		glitzer.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] {AppletStub.class},
			(p, m, a) -> m.getName().equals("getParameter") ? parameter.get(a[0])
				: m.getName().equals("getAppletContext") ? context : null));
		return glitzer;
	}

	void starte(String... werte)
	{
		neu(werte);
		// With no layout manager the setBounds call keeps the applet at exactly 200 x 150.
		rahmen.setLayout(null);
		glitzer.setBounds(0, 0, 200, 150);
		rahmen.add(glitzer);
		rahmen.setSize(200, 150);
		rahmen.setVisible(true);
		glitzer.init();
		glitzer.start();
		warte(() -> glitzer.ready);
	}

	@After
	public void ende()
	{
		// glitzer is null only if no applet was created.
		if (glitzer != null) glitzer.stop();
		rahmen.dispose();
	}

	static void warte(BooleanSupplier bedingung)
	{
		// 2000 tries of 5 ms give the 10 s of the message; the final check still passes a
		// condition that turned true during the last sleep.
		for (int i=0; i<2000 && ! bedingung.getAsBoolean(); i++)
		{
			try {Thread.sleep(5);} catch (InterruptedException e) { }
		}
		assertTrue("waited 10 s", bedingung.getAsBoolean());
	}

	// waits for n more frames of the animation thread
	void frames(int n)
	{
		// Captured once, so the lambda compares against a fixed start; with dT = 0.05 and n = 2
		// the wait ends when t exceeds the start by 0.1.
		double t = glitzer.t;
		warte(() -> glitzer.t > t + n * glitzer.dT);
	}

	void maus(int art, int x, int y)
	{
		// dispatchEvent delivers the event on the calling thread, with button 1, click count 1 and
		// no modifiers.
		glitzer.dispatchEvent(new MouseEvent(glitzer, art, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	int aktive()
	{
		int n = 0;
		for (boolean a : glitzer.active) if (a) n++;
		return n;
	}

	/**
	 * Places a live particle directly, bypassing the mouse.
	 */
	void setze(int i, double x, double y, double p, int type)
	{
		glitzer.x[i] = x;
		glitzer.y[i] = y;
		glitzer.P[i] = p;
		glitzer.type[i] = type;
		glitzer.active[i] = true;
	}

	// paints as the host does, on the event thread, and returns what reached the screen
	BufferedImage male() throws Exception
	{
		BufferedImage bild = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		// invokeAndWait runs paint on the event thread and returns only when it is done; untouched
		// pixels stay 0, the black of a fresh TYPE_INT_RGB image.
		EventQueue.invokeAndWait(() -> glitzer.paint(bild.getGraphics()));
		return bild;
	}

	static int zaehle(BufferedImage bild, int x0, int y0, int x1, int y1, int rgb)
	{
		int n = 0;
		// The mask drops the alpha byte; the range is half-open, [x0, x1) by [y0, y1).
		for (int x=x0; x<x1; x++) for (int y=y0; y<y1; y++) if ((bild.getRGB(x, y) & 0xffffff) == rgb) n++;
		return n;
	}

	// Job 1
	@Test
	public void initLiestDieSechsParameter()
	{
		// The asserts show the scaling: Ageing 40 becomes 1 − 40/1000 = 0.96, Gravity 5 becomes
		// 0.5, and "n" gives false.
		neu("nPartikel", "50", "Streuung", "12", "Mausdynamik", "n", "Ageing", "40", "Frequency", "7", "Gravity", "5").init();
		assertEquals(50, glitzer.active.length);
		assertEquals(12., glitzer.Streuung, 0);
		assertFalse(glitzer.Mausdynamik);
		assertEquals(0.96, glitzer.Ageing, 1e-9);
		assertEquals(7, glitzer.Frequency);
		assertEquals(0.5, glitzer.Gravity, 1e-9);
	}

	@Test
	public void initWirftWennEinParameterFehlt()
	{
		for (String name : new String[] {"nPartikel", "Streuung", "Mausdynamik", "Ageing", "Frequency", "Gravity"})
		{
			// neu runs before assertThrows, so each name is missing from a fresh applet in turn.
			assertThrows(name, RuntimeException.class, neu(name, null)::init);
		}
	}

	// Job 2
	@Test
	public void startUndStopLenkenDieAnimation() throws Exception
	{
		// repaint posts an UPDATE event, which the host's own paint events are not
		int[] neuGemalt = {0};
		AWTEventListener zaehler = e -> neuGemalt[0] += e.getID() == PaintEvent.UPDATE ? 1 : 0;
		Toolkit.getDefaultToolkit().addAWTEventListener(zaehler, AWTEvent.PAINT_EVENT_MASK);
		starte();
		// Kept so the join checks the old thread, not one a later start creates.
		Thread faden = glitzer.Faden;
		warte(() -> neuGemalt[0] > 5);
		Toolkit.getDefaultToolkit().removeAWTEventListener(zaehler);
		glitzer.stop();
		faden.join(10000);
		assertFalse(faden.isAlive());
		glitzer.start();
		assertNotSame(faden, glitzer.Faden);
		frames(5);
	}

	// Job 3
	@Test
	public void gedrueckteMausWirftFunken()
	{
		// Zero scatter, ageing and gravity keep the sparkles where they were thrown.
		starte("Streuung", "0", "Ageing", "0", "Gravity", "0");
		double t0 = glitzer.t;
		maus(MouseEvent.MOUSE_PRESSED, 100, 60);
		warte(() -> aktive() >= 20);
		// at most Frequency new sparkles in each frame since the press
		assertTrue(aktive() <= 20 * (Math.round((glitzer.t - t0) / glitzer.dT) + 1));
		for (int i=0; i<2000; i++)
		{
			if (glitzer.active[i])
			{
				assertEquals(100, glitzer.x[i], 3);
				assertEquals(60, glitzer.y[i], 3);
				assertEquals(0, glitzer.vX[i], 0);
			}
		}
		// ten times the drag step (4, -3), damped by 0.97 a frame
		maus(MouseEvent.MOUSE_DRAGGED, 104, 57);
		// Waits until the sparkle at index aktive() − 1 moves right, which is only possible after
		// the drag.
		warte(() -> glitzer.vX[aktive() - 1] > 0);
		double vXmax = 0;
		for (int i=0; i<2000; i++)
		{
			if (glitzer.active[i] && glitzer.vX[i] > 0)
			{
				// The drag step (4, −3) gives vY / vX = −3 / 4.
				assertEquals(-0.75, glitzer.vY[i] / glitzer.vX[i], 0.03);
				vXmax = Math.max(vXmax, glitzer.vX[i]);
			}
		}
		// 10 × 4 = 40; the tolerance of 1.3 covers one frame of damping, 40 × 0.97 = 38.8.
		assertEquals(40, vXmax, 1.3);
		// a press without a drag spreads the speed by Streuung alone
		maus(MouseEvent.MOUSE_RELEASED, 104, 57);
		// Changed after init, so the next press reads the new value directly.
		glitzer.Streuung = 20;
		maus(MouseEvent.MOUSE_PRESSED, 30, 100);
		// Sparkles from the press at x = 30 are the only ones left of 60.
		warte(() -> glitzer.x[aktive() - 1] < 60);
		double vX = glitzer.vX[aktive() - 1];
		assertTrue(vX != 0 && Math.abs(vX) <= 10);
	}

	// Job 4
	@Test
	public void funkenFallenVerblassenUndDasBildRuht()
	{
		// With Mausdynamik off, the default Ageing and Gravity act alone.
		starte("Streuung", "0", "Mausdynamik", "n");
		maus(MouseEvent.MOUSE_PRESSED, 100, 40);
		warte(() -> aktive() > 0);
		maus(MouseEvent.MOUSE_RELEASED, 100, 40);
		// 20 px of fall take at least 26 frames, which fade P from at most 3.5 to under 1.6
		warte(() ->
		{
			boolean gefallen = false;
			for (int i=0; i<2000; i++)
			{
				if (glitzer.active[i])
				{
					assertEquals(100, glitzer.x[i], 3);
					// 63 = 40 at the press, plus 20 px of fall, plus 3 of slack.
					if (glitzer.y[i] > 63)
					{
						assertTrue(glitzer.vY[i] > 0 && glitzer.P[i] < 1.6);
						gefallen = true;
					}
				}
			}
			return gefallen;
		});
		warte(() -> aktive() == 0);
		frames(2);
		assertTrue(glitzer.Auszeit);
	}

	@Test
	public void funkenSterbenUntenSeitlichUndVerblasst()
	{
		starte("Ageing", "0", "Gravity", "0");
		warte(() -> glitzer.Auszeit);
		// Out at the top, at the bottom, left and right, and faded to P = 0.3; only index 0 must
		// survive.
		setze(0, 100, -20, 3., 0);
		setze(1, 100, 160, 3., 0);
		setze(2, -5, 60, 3., 0);
		setze(3, 205, 60, 3., 0);
		setze(4, 100, 60, 0.3, 0);
		// Clearing Auszeit makes the animation process the placed sparkles.
		glitzer.Auszeit = false;
		frames(3);
		assertEquals(1, aktive());
		assertTrue("one that leaves through the top lives on", glitzer.active[0]);
	}

	// Job 5
	@Test
	public void zeichnetFunkenUndTexte() throws Exception
	{
		starte();
		warte(() -> glitzer.Auszeit);
		// Stopping the thread keeps the arrays fixed while painting.
		glitzer.stop();
		BufferedImage bild = male();
		// At rest, gray text appears top left and in the bottom band, and nothing is white.
		assertTrue(zaehle(bild, 0, 0, 20, 20, 0x646464) > 0);
		assertTrue(zaehle(bild, 0, 110, 200, 150, 0x828282) > 0);
		assertEquals(0, zaehle(bild, 0, 0, 200, 150, 0xffffff));
		// with w = 0 a sparkle does not twinkle: I = 1.5 P
		setze(0, 50, 50, 3., 0);
		setze(1, 120, 50, 3., 1);
		setze(2, 50, 100, 0.8, 0);
		glitzer.Auszeit = false;
		bild = male();
		assertEquals(0, zaehle(bild, 0, 0, 20, 20, 0x646464));
		assertEquals(0xffffff, bild.getRGB(50, 50) & 0xffffff);
		// For type 0 the pixel 4 px to the side is lit and the diagonal one is dark; type 1 below
		// is the reverse.
		assertEquals(0xffff8d, bild.getRGB(54, 50) & 0xffffff);
		assertEquals(0, bild.getRGB(54, 54) & 0xffffff);
		assertEquals(0xffff8d, bild.getRGB(124, 54) & 0xffffff);
		assertEquals(0, bild.getRGB(124, 50) & 0xffffff);
		// P = 0.8 lights only its own pixel.
		assertEquals(0xffe454, bild.getRGB(50, 100) & 0xffffff);
		assertEquals(0, bild.getRGB(51, 100) & 0xffffff);
	}

	// Job 6
	@Test
	public void linkbandLeuchtetUndZeigtDieSeite() throws Exception
	{
		starte();
		warte(() -> glitzer.Auszeit);
		maus(MouseEvent.MOUSE_MOVED, 20, 135);
		// Hovering over the band lights white pixels in rows 128 to 141.
		assertTrue(zaehle(male(), 0, 128, 200, 142, 0xffffff) > 0);
		maus(MouseEvent.MOUSE_PRESSED, 20, 135);
		// One press in the band opens the page once in "_blank" and throws no sparkles.
		assertEquals(1, gezeigt.size());
		assertEquals("http://www.sparkle-demo.example", gezeigt.get(0)[0].toString());
		assertEquals("_blank", gezeigt.get(0)[1]);
		frames(3);
		assertEquals(0, aktive());
		// just above the band a press throws sparkles
		maus(MouseEvent.MOUSE_PRESSED, 20, 128);
		warte(() -> aktive() > 0);
		assertEquals(1, gezeigt.size());
	}
}
