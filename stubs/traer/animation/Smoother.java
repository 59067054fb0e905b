// Stand-in for the Traer animation library (see Animator): one value that eases toward a target.
package traer.animation;

public class Smoother {

	private float smoothness;
	private float value;
	private float target;

	Smoother(float smoothness) {
		this.smoothness = smoothness;
	}

	public void setSmoothness(float smoothness) {
		this.smoothness = smoothness;
	}

	/** Puts the value at v at once; it stays there until a new target is set. */
	public void setValue(float v) {
		value = v;
		target = v;
	}

	public void setTarget(float t) {
		target = t;
	}

	public float getValue() {
		return value;
	}

	public float getTarget() {
		return target;
	}

	/** Moves the value the rest of the way to the target, less its smoothness share. */
	void tick() {
		value += (target - value) * (1 - smoothness);
	}
}
