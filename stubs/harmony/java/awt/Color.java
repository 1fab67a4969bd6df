// Stand-in for the Android PDF port's harmony.java.awt.Color, which no registry serves: it hands
// the work on to the JDK's java.awt.Color, which OpenPDF takes.
package harmony.java.awt;

public class Color extends java.awt.Color
{
	public Color(int r, int g, int b)
	{
		super(r, g, b);
	}
}
