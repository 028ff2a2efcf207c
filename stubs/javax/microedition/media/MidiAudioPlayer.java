// Stand-in for the phone's MIDI player, in place of MicroEmulator 2.0.2's own: that one closes
// itself at the end of every tune (so the next stop() throws IllegalStateException), loops only
// once and always reports state 0. This one keeps to MIDP 2.0: at the end of the tune it loops
// or goes back to PREFETCHED, and it reports its state and events. Manager.createPlayer makes it
// for "audio/midi"; it plays through Java Sound's sequencer, and stays silent where there is none.
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

class MidiAudioPlayer implements Player, MetaEventListener
{
	private Sequencer sequencer;
	private Vector listeners = new Vector();
	private int state = REALIZED;
	private int loopCount = 1;
	private int loopsLeft;

	public boolean open( InputStream in, String type )
	{
		try
		{
			this.sequencer = MidiSystem.getSequencer();
			this.sequencer.open();
			this.sequencer.setSequence(MidiSystem.getSequence(in));
			this.sequencer.addMetaEventListener(this);
			return true;
		}
		catch(Exception ex)
		{
			this.sequencer = null;
			return false;
		}
	}

	// the end of the tune: again while loops are left (-1: for ever), else the end of the media
	public void meta( MetaMessage message )
	{
		if(message.getType() != 47 || this.state != STARTED)
			return;
		if(this.loopCount == -1 || --this.loopsLeft > 0)
		{
			this.sequencer.setTickPosition(0);
			this.sequencer.start();
			return;
		}
		this.state = PREFETCHED;
		this.sequencer.setTickPosition(0);
		notify(PlayerListener.END_OF_MEDIA);
	}

	private void notify( String event )
	{
		for(int i = 0; i < this.listeners.size(); i++)
			((PlayerListener) this.listeners.elementAt(i)).playerUpdate(this, event, null);
	}

	private void check()
	{
		if(this.state == CLOSED)
			throw new IllegalStateException("closed");
	}

	public void realize()
	{
		check();
	}

	public void prefetch()
	{
		check();
		if(this.state == REALIZED)
			this.state = PREFETCHED;
	}

	public void start()
	{
		prefetch();
		if(this.state == STARTED)
			return;
		this.state = STARTED;
		this.loopsLeft = this.loopCount;
		if(this.sequencer != null)
			this.sequencer.start();
		notify(PlayerListener.STARTED);
	}

	public void stop()
	{
		check();
		if(this.state != STARTED)
			return;
		this.state = PREFETCHED;
		if(this.sequencer != null)
			this.sequencer.stop();
		notify(PlayerListener.STOPPED);
	}

	public void deallocate()
	{
		check();
		if(this.state == STARTED)
			stop();
		this.state = REALIZED;
	}

	public void close()
	{
		if(this.state == CLOSED)
			return;
		this.state = CLOSED;
		if(this.sequencer != null)
			this.sequencer.close();
		notify(PlayerListener.CLOSED);
	}

	public long setMediaTime( long time )
	{
		check();
		if(this.sequencer != null)
			this.sequencer.setMicrosecondPosition(time);
		return time;
	}

	public long getMediaTime()
	{
		return this.sequencer != null ? this.sequencer.getMicrosecondPosition() : TIME_UNKNOWN;
	}

	public int getState()
	{
		return this.state;
	}

	public long getDuration()
	{
		return this.sequencer != null ? this.sequencer.getMicrosecondLength() : TIME_UNKNOWN;
	}

	public String getContentType()
	{
		return "audio/midi";
	}

	public void setLoopCount( int count )
	{
		this.loopCount = count;
	}

	public void addPlayerListener( PlayerListener listener )
	{
		this.listeners.addElement(listener);
	}

	public void removePlayerListener( PlayerListener listener )
	{
		this.listeners.removeElement(listener);
	}

	public Control[] getControls()
	{
		return new Control[0];
	}

	public Control getControl( String type )
	{
		return null;
	}
}
