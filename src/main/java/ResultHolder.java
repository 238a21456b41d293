// ResultHolder -- synchronised int value holder; set() wakes up a
// waiting thread.
final class ResultHolder {
	private int value;
	private final FileBrowser owner;	

	public ResultHolder(FileBrowser owner) {
		this.owner= owner;
		// Holds -1 until set() is first called.
		value= -1;
	}

	final public synchronized int get() {
		return value;
	}

	final public synchronized void set(int v) {
		value= v;
		// notify() wakes a single thread waiting on this holder's monitor.
		notify();
	}
}
