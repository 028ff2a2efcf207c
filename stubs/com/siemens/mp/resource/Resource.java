// Stand-in for the Siemens phone: the phone's built-in resources. The centre key icon is a blank image.
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource
{
	public static Image getCenterKeyIcon( int type )
	{
		return Image.createImage(16, 16);
	}
}
