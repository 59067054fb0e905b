// Stand-in for the Traer animation library (see Animator): a point that eases toward a target.
package traer.animation;

public class Smoother2D {

	private final Smoother x;
	private final Smoother y;

	Smoother2D(Smoother x, Smoother y) {
		this.x = x;
		this.y = y;
	}

	public void setSmoothness(float smoothness) {
		x.setSmoothness(smoothness);
		y.setSmoothness(smoothness);
	}

	public void setValue(float vx, float vy) {
		x.setValue(vx);
		y.setValue(vy);
	}

	public void setTarget(float tx, float ty) {
		x.setTarget(tx);
		y.setTarget(ty);
	}

	public float x() {
		return x.getValue();
	}

	public float y() {
		return y.getValue();
	}

	public float getXTarget() {
		return x.getTarget();
	}

	public float getYTarget() {
		return y.getTarget();
	}
}
