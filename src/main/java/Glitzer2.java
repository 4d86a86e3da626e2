/*
 * Animates glowing particles that spawn at the mouse pointer while the button is held. init reads
 * the applet parameters and sizes the parallel per-particle arrays. start launches a thread whose
 * run loop spawns, moves and ages particles and requests a repaint every 20 ms. paint draws those
 * same arrays into an off-screen image, which run creates before setting ready, then copies it to
 * the screen. The mouse handlers write the pointer fields that both loops read.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;

public class Glitzer2 extends Applet implements Runnable
{
	// Animation
	Thread Faden;
	Image offscreenImage;
	Graphics offscreenGraphics;
	int		AppletW;
	int		AppletH;
	int		BildW;
	int 	BildH;

	// Daten/Verarbeitung
	boolean	busy = true;
	/**
	 * paint draws nothing until run has created the off-screen buffer and its Graphics.
	 */
	boolean	ready = false;
	/**
	 * True after a pass in which no particle was active or spawned; run then skips passes and
	 * paint shows only the gray label until the mouse is pressed.
	 */
	boolean	Auszeit = false;
	boolean	mousePressed = false;
	int		mouseX = 0;
	int		mouseY = 0;
	int		mouseXOld = 0;
	int		mouseYOld = 0;

	double	t = 0.;
	double	dT = 0.05;
	double[]	x;
	double[]	y;
	double[]	vX;
	double[]	vY;
	double[]	P;
	double[]	w;
	boolean[]	active;
	int[]		type;

	// Einstellwerte
	int		nPartikel = 2000;
	boolean	Mausdynamik = true;
	double	Streuung = 35.;
	double	Ageing = 0.97;
	int		Frequency = 20;
	double	Gravity = 1.;

	// applet initialisieren
	public void init()
	{
		AppletW = size().width;
		AppletH = size().height;
		// Every parameter must be present and numeric, otherwise parseInt or equals throws and
		// init fails.
		nPartikel = Integer.parseInt(getParameter("nPartikel"));
		Streuung = (Integer.parseInt(getParameter("Streuung")));
		if (getParameter("Mausdynamik").equals("y")) { Mausdynamik = true;}
		else { Mausdynamik = false;}
		// Given in thousandths: a value of 30 yields 0.97, so each particle's brightness P drops
		// 3% per frame.
		Ageing = 1. - 0.001 * Integer.parseInt(getParameter("Ageing"));
		Frequency = Integer.parseInt(getParameter("Frequency"));
		// Given in tenths: a value of 10 adds 1.0 to vY every frame.
		Gravity = 0.1 * Integer.parseInt(getParameter("Gravity"));

		x = new double[nPartikel];
		y = new double[nPartikel];
		vX = new double[nPartikel];
		vY = new double[nPartikel];
		w = new double[nPartikel];
		P = new double[nPartikel];
		active = new boolean[nPartikel];
		type = new int[nPartikel];
		for (int i=0; i<nPartikel; i++)
		{
			active[i] = false;
		}

		// Maus-Handler
		addMouseListener(new MouseEventHandler( this ));
		addMouseMotionListener(new MouseMotionEventHandler( this ));
	}

	// start
	public void start()
	{
		if(Faden == null )
		{
			busy = true;
			Faden = new Thread( this );
			Faden.start();
		}
	}

	// stop
	public void stop()
	{
		if(Faden != null )
		{
			Faden.stop();
			Faden = null;
			busy = false;
		}
	}

	// Anzeige direkt weiterreichen
	public void update(Graphics screen)
	{
		// Skips the default background clear, which would flicker, since paint repaints the whole
		// buffer anyway.
		paint(screen);
	}

	// Anzeige erneuern
	public void paint(Graphics screen)
	{
		if (ready)
		{
			offscreenGraphics.setColor(Color.black);
			offscreenGraphics.fillRect(0, 0, AppletW, AppletH);

			offscreenGraphics.setColor(new Color(130, 130, 130));
			offscreenGraphics.drawString("more applets on this link:", 10, AppletH-24);
			if (mouseY > AppletH-22 && mouseY < AppletH-9) offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString("www.sparkle-demo.example", 10, AppletH-10);

			if (! Auszeit)
			{
				int GrafX, GrafY, RGBred, RGBgreen, RGBblue;
				double I;
				for (int i=0; i<nPartikel; i++)
				{
					if (active[i])
					{
						// Brightness pulses between P*0.5 and P*2.5; with P=2 it swings from 1 to
						// 5.
						I = P[i] * (1.5 + Math.sin(t * w[i]));
						GrafX = (int)(x[i]);
						GrafY = (int)(y[i]);

						// grosser Stern
						if (I > 1.5)
						{
							// Arm half-length grows with brightness: I=3 gives s=2, so each arm
							// spans 5 pixels.
							int s = (int)(I-0.5);
							RGBred = (int)(114.75 * I);
							if (RGBred > 255) RGBred = 255;
							RGBgreen = (int)(85.5 * I);
							if (RGBgreen > 255) RGBgreen = 255;
							RGBblue = (int)(31.5 * I);
							if (RGBblue > 255) RGBblue = 255;
							offscreenGraphics.setColor(new Color(RGBred, RGBgreen, RGBblue));
							if (type[i] == 0)
							{
								offscreenGraphics.drawLine(GrafX-s, GrafY, GrafX+s, GrafY);
								offscreenGraphics.drawLine(GrafX, GrafY-s, GrafX, GrafY+s);
							}
							else
							{
								offscreenGraphics.drawLine(GrafX-s, GrafY-s, GrafX+s, GrafY+s);
								offscreenGraphics.drawLine(GrafX+s, GrafY-s, GrafX-s, GrafY+s);
							}
						}

						// Punkt
						RGBred = (int)(255 * I);
						if (RGBred > 255) RGBred = 255;
						RGBgreen = (int)(190. * I);
						if (RGBgreen > 255) RGBgreen = 255;
						RGBblue = (int)(70. * I);
						if (RGBblue > 255) RGBblue = 255;
						offscreenGraphics.setColor(new Color(RGBred, RGBgreen, RGBblue));
						// A zero-length line plots one pixel, drawn after the star so it stays on
						// top.
						offscreenGraphics.drawLine(GrafX, GrafY, GrafX, GrafY);
					}
				}
			}
			else
			{
				offscreenGraphics.setColor(new Color(100, 100, 100));
				offscreenGraphics.drawString("3)", 05, 15);
			}
			screen.drawImage(offscreenImage, 0, 0, this);
		}
	}

	// animation thread
	public void run()
	{
		offscreenImage = createImage(AppletW, AppletH);
		offscreenGraphics = offscreenImage.getGraphics();	
		ready = true;
		int ParticlesSpawned = 0;

		while(busy)
		{
			t += dT;
			ParticlesSpawned = 0;

			// Partikel entstehen lassen
			if (Auszeit && ! mousePressed) {/* nix tun */}
			else
			{
				// Assumed idle, then cleared by any spawn or live particle, so it stays true only
				// when nothing is active.
				Auszeit = true;
				for (int i=0; i<nPartikel; i++)
				{
					// ParticlesSpawned counts this frame's spawns, so Frequency caps new
					// particles per frame.
					if(ParticlesSpawned<Frequency && ! active[i] && mousePressed)
					{
						// Spawn position jitters by -3 to +3 pixels around the pointer.
						x[i] = mouseX - 3 + (int)(7. * Math.random());
						y[i] = mouseY - 3 + (int)(7. * Math.random());
						vX[i] = Streuung * (Math.random() - 0.5);
						vY[i] = Streuung * (Math.random() - 0.5);
						if (Mausdynamik)
						{
							// Drag momentum: a 5-pixel move between drag events adds 50 to vX.
							vX[i] += 10 * (mouseX - mouseXOld);
							vY[i] += 10 * (mouseY - mouseYOld);
						}
						P[i] = 0.5 + 3. * Math.random();
						w[i] = 15. * Math.random();
						// Truncating 1.5*random gives 0 or 1 with roughly equal odds.
						type[i] = (int)(1.5 * Math.random());
						active[i] = true;
						ParticlesSpawned++;
						Auszeit = false;
					}
					// aktives Partikel berechnen
					else if (active[i])
					{
						Auszeit = false;
						vY[i] += Gravity;
						vX[i] *= 0.97;
						vY[i] *= 0.97;
						x[i] += dT * vX[i];
						y[i] += dT * vY[i];
						P[i] *= Ageing;

						// Particles leaving the bottom or sides, or fading below 0.4, are freed;
						// the top is not checked, so gravity can pull them back. Freed slots are
						// reused by later spawns.
						if (y[i] > AppletH || x[i] < 0 || x[i] > AppletW || P[i] < 0.4) {active[i] = false;}
					}
				}
			}
			repaint();
			try {Thread.sleep(20);} catch (InterruptedException e) { }
		}
	}

	// Maus drücken
	static class MouseEventHandler extends MouseAdapter
	{
		private final Glitzer2 glitzer ;
		MouseEventHandler( Glitzer2 glitzer ) { this.glitzer = glitzer ; }
		public void mousePressed( MouseEvent e )
		{
			glitzer.mouseX = e.getX();
			glitzer.mouseY = e.getY();
			// Old equals current on press, so the first particles get no drag momentum.
			glitzer.mouseXOld = glitzer.mouseX;
			glitzer.mouseYOld = glitzer.mouseY;
			glitzer.mousePressed = true;
			// A press on the link text band cancels spawning and opens the page in a new window.
			if (glitzer.mouseY > glitzer.AppletH-22 && glitzer.mouseY < glitzer.AppletH-9)
			{
				glitzer.mousePressed = false;
				try
				{
					URL webseite = new URL("http://www.sparkle-demo.example");
					glitzer.getAppletContext().showDocument(webseite, "_blank");
				}
				catch (MalformedURLException e2) { }
			}
		}
		public void mouseReleased( MouseEvent e )
		{
			glitzer.mousePressed = false;
		}
	}

	// Maus bewegen
	static class MouseMotionEventHandler extends MouseMotionAdapter
	{
		private final Glitzer2 glitzer ;
		MouseMotionEventHandler( Glitzer2 glitzer ) { this.glitzer = glitzer ; }
		public void mouseMoved( MouseEvent e )
		{
			glitzer.mouseX = e.getX();
			glitzer.mouseY = e.getY();
		}
		public void mouseDragged( MouseEvent e )
		{
			// Keeps the previous position so spawning can compute the drag delta; mouseMoved does
			// not update it.
			glitzer.mouseXOld = glitzer.mouseX;
			glitzer.mouseYOld = glitzer.mouseY;
			glitzer.mouseX = e.getX();
			glitzer.mouseY = e.getY();
		}
	}
}
