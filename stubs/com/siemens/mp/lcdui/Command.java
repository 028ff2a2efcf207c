// Stand-in for the Siemens phone: the Siemens MIDP extension's Command, a Command that
// carries an icon for its soft key. MicroEmulator draws soft keys as text, so the icon is not shown.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command
{
	public Command( String label, int commandType, int priority, Image icon )
	{
		super(label, commandType, priority);
	}
}
