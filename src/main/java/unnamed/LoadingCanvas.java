/*
 * Shows a black loading screen with centred text and a progress bar, and drives startup from its
 * own thread. run advances one tick about every 100 ms: ticks 0 to 3 set progress and create the
 * music players, later ticks paint the game frame until StargateGame.startupStep reaches 100, and
 * then loading ends, the game handles action 17 and is shown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas implements Runnable {

	public int progress;
	public boolean running = true;
	public int tick = 0;
	private Thread thread;

	/**
	 * Values outside 0..100 are stored but draw no bar and trigger no repaint; serviceRepaints
	 * makes the bar update before the caller continues.
	 */
	public final void setProgress(int value) {
		progress = value;
		if (progress >= 0 && progress <= 100) {
			repaint();
			serviceRepaints();
		}
	}

	public final void run() {
		while (running) {
			try {
				if (tick == 0) {
					setProgress(0);
					setProgress(20);
				} else if (tick == 1) {
					ResourceManager.initPlayers();
				} else if (tick == 2) {
					setProgress(40);
				} else if (tick == 3) {
					setProgress(50);
				} else if (tick > 3 && StargateGame.startupStep != 100) {
					try {
						StarGate.instance.gameScreen.paintFrame(ResourceManager.display);
					} catch (Exception ex) {
					}
				} else {
					running = false;
					StarGate.instance.gameScreen.finishLoading();
					StarGate.instance.gameScreen.handleAction(17, null);
					StarGate.instance.gameScreen.showGame();
				}
				// An exception in a step skips this increment and the sleep, so that step runs
				// again at once on the next pass.
				++tick;
				Thread.sleep(100);
			}
			catch (Exception ex) {
			}
		}
	}

	public LoadingCanvas() {
	}

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final void paint(Graphics g) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		g.setColor(0);
		g.fillRect(g.getClipX(), g.getClipY(), width, height);
		g.setColor(0xffffff);
		g.drawString("Loading...", g.getClipX() + width / 2, g.getClipY() + height / 2, Graphics.HCENTER | Graphics.BASELINE);
		if (progress >= 0 && progress <= 100) {
			g.setColor(0xffffff);
			int barWidth = 84;
			// The bar is centred horizontally, 20 pixels above the bottom; at progress 50 the fill
			// is 84 * 50 / 100 = 42 pixels wide, inside an outline with a 2-pixel margin.
			int barX = (width - barWidth) / 2;
			int barY = height - 20;
			g.drawRect(barX - 2, barY - 2, 87, 7);
			g.fillRect(barX, barY, barWidth * progress / 100, 4);
		}
	}

}
