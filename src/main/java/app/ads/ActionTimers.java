/*
 * Tracks countdowns keyed by int. Each entry records its start time in milliseconds and a duration
 * in seconds, and progress is reported as a fraction from 0 to 1. start, startTimer and
 * markFinished create an entry only when the key is absent, and cancel removes entries. The
 * finished flag latches once getProgress or isFinished sees enough elapsed time, so isRunning
 * stays true until one of those two has been called.
 */
package app.ads;

import java.util.ArrayList;

public class ActionTimers
{
    
	private ArrayList<TimerEntry> timers;
	private float scale = 1.0f;
	
    public ActionTimers() {
		timers = new ArrayList<>();
    }

    public synchronized float getProgress(int key) {
		int index = findIndex(key);
		if (index == -1) {
			return 0.0F;
		} else {
			TimerEntry entry = timers.get(index);
			if (entry.finished) {
				return 1.0F;
			} else {
				// Example: an entry started 1500 ms ago with duration 3.0 gives 1.5 / 3.0 = 0.5. A
				// zero duration counts as done on the first check.
				float elapsed = (float)(System.currentTimeMillis() - entry.startTime) / 1000.0F;
				if (elapsed >= entry.duration) {
					entry.finished = true;
					return 1.0F;
				} else {
					return elapsed / entry.duration;
				}
			}
		}
    }
	public synchronized boolean hasTimer(int key) {
		return findIndex(key) != -1;
	}

    public synchronized boolean isRunning(int key) {
		int index = findIndex(key);
		if (index == -1) {
			return false;
		} else {
			TimerEntry mTimer = timers.get(index);
			return !mTimer.finished;
		}
    }
	
	public synchronized boolean isFinished(int key) {
		int index = findIndex(key);
		if (index == -1) {
			return false;
		} else {
			TimerEntry mTimer = timers.get(index);
			if (mTimer.finished) {
				return true;
			}
			float elapsed = (float)(System.currentTimeMillis() - mTimer.startTime) / 1000.0F;
			if (elapsed >= mTimer.duration) {
				mTimer.finished = true;
				return true;
			} else {
				return false;
			}
		}
	}

    public synchronized void cancel(int key) {
		// At most ten matching entries are removed per call. The add methods here skip keys that
		// are already present, so one removal clears any key they created.
		for (int attempt = 0; attempt < 10; ++attempt) {
			int index = findIndex(key);
			if (index == -1) {
				break;
			}
			timers.remove(index);
		}

    }

    public synchronized void start(int key, float duration) {
		int index = findIndex(key);
		if (index == -1) {
			// The scale is applied once, at creation. With scale 2.0, start(k, 1.5) times 3.0
			// seconds, and later setScale calls leave existing entries unchanged.
			timers.add(new TimerEntry(key, duration * scale));
		}

    }
	
	public synchronized void markFinished(int key) {
		int index = findIndex(key);
		if (index == -1) {
			TimerEntry entry = new TimerEntry(key, 0.0F);
			entry.finished = true;
			timers.add(entry);
		}
    }
	
	/**
	 * Unlike start, the duration is stored without the scale factor.
	 */
	public synchronized void startTimer(int key, float duration) {
		int index = findIndex(key);
		if (index == -1) {
			timers.add(new TimerEntry(key, duration));
		}
    }

    private int findIndex(int key) {
		if (timers.size() == 0) {
			return -1;
		}
		for (int index = 0; index < timers.size(); ++index) {
			if (timers.get(index).key == key) {
				return index;
			}
		}
		return -1;
    }
	
	public void setScale(float scale) {
		this.scale = scale;
    }

	private class TimerEntry {
		int key;
		float duration;
		long startTime;
		boolean finished;
		TimerEntry(int key, float duration) {
			this.key = key;
			this.duration = duration;
			startTime = System.currentTimeMillis();
			finished = false;
		}
	}
}
