// Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas
// that takes the whole screen, so that both soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
