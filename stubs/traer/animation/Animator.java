// Stand-in for the Traer animation library, which no package registry serves: only the members
// the simulator calls. Each smoother made here eases toward its target once per tick().
package traer.animation;

import java.util.ArrayList;
import java.util.List;

public class Animator {

	private final float smoothness;
	private final List<Smoother> smoothers = new ArrayList<Smoother>();

	public Animator(float smoothness) {
		this.smoothness = smoothness;
	}

	public synchronized Smoother makeSmoother() {
		Smoother s = new Smoother(smoothness);
		smoothers.add(s);
		return s;
	}

	public synchronized Smoother2D make2DSmoother() {
		return new Smoother2D(makeSmoother(), makeSmoother());
	}

	public synchronized void tick() {
		for (Smoother s : smoothers) {
			s.tick();
		}
	}
}
