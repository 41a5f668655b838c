/*
 * Splits text at each newline into one Label per line, stacked in a single column; empty middle
 * lines still get a label, but empty text after the last newline does not.
 */
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;

public class MultiLine extends Container 
{	private static final long serialVersionUID = 1L;
	public MultiLine (String text) 
	{
		GridLayout gl = new GridLayout (0, 1);
		gl.setHgap (0);
		setLayout (gl);

		int i;

		for (;;) 
		{
			i = text.indexOf ('\n');
			if (i == -1)
				break;
			AddLine (text.substring (0, i));
			text = text.substring (i + 1);
		}
		if (text.length () > 0)
			AddLine (text);
	}

	public void AddLine (String text) 
	{
		add (new Label(text));
	}
}
