/*
 * Interpolates an int value from startValue to endValue over duration, timed from
 * GameScreen.getElapsedTime() at start. step is called with the current time to advance value, and
 * it returns false only when value already equals endValue.
 */
package unnamed;

public final class Transition {
	public int value;
	public int duration;
	public int startValue;
	public int endValue;
	public int startTime;
	public int elapsed;
	public byte easingMode;

	public Transition(int duration) {
		this.duration = duration;
	}

	public final void setImmediate(int v) {
		value = endValue = v;
	}

	public final void animateTo(int target) {
		start(value, target);
	}

	public final void start(int start_value, int end_value) {
		value = startValue = start_value;
		endValue = end_value;
		startTime = GameScreen.getElapsedTime();
	}

	public final void retarget(int newEnd) {
		// While the value is still moving, only the endpoint changes, and the original start value
		// and start time are kept.
		if (value == endValue) {
			animateTo(newEnd);
		} else {
			endValue = newEnd;
		}
	}

	public final boolean step(int mode, int now) {
		int totalMs = this.duration;
		int percent, target, current, from, delta;
		if ((target = endValue) == (current = value)) {
			return false;
		} else {
			from = this.startValue;
			int elapsed = now - startTime;
			if (elapsed < 0) {
				elapsed = 0;
			}

			if (elapsed >= totalMs) {
				value = target;
				return true;
			} else {
				delta = target - from;
				int ms = elapsed;
				int pos = 0;
				switch (mode) {
					case 0:
						pos = from + delta * ms / totalMs;
						break;
					case 1:
						// Mode 1 eases out quadratically. Going from 0 to 100 over 1000 with 500
						// elapsed gives percent 50 and 0 - 100*50*(50-200)/10000 = 75.
						percent = elapsed * 100 / totalMs;
						pos = from - delta * percent * (percent - 200) / 10000;
						break;
					case 2:
						pos = from + delta * CoreUtil.sinDegrees(elapsed * 90 / totalMs) / CoreUtil.sinTableSize;
				}

				// Clamping keeps the curve or rounding from overshooting target in either
				// direction.
				if (delta < 0) {
					if (pos < target) pos = target;
				} else if (pos > target) pos = target;

				value = pos;
				return true;
			}
		}
	}
}
