/*
 * Keeps a client-side UIUnit for each server unit and lays them out with a small force simulation.
 * update first mirrors the server's live and destroyed unit maps into units and destroyedUnits,
 * then runs ten relaxation steps that pull each live UIUnit toward its game position and push
 * overlapping ones apart. Only live units move; destroyed ones keep their last display position.
 */
package valnorix.games.lahing2011.ui;

import valnorix.games.lahing2011.core.GameServerInterface;
import valnorix.games.lahing2011.core.GameUnit;
import valnorix.games.lahing2011.core.GameVector;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class UIUnits {
	TreeMap<Integer, UIUnit> units = new TreeMap<Integer, UIUnit>();
	TreeMap<Integer, UIUnit> destroyedUnits = new TreeMap<Integer, UIUnit>();
	
	public void update(GameServerInterface server) {
		synchronizeData(server);
		updatePositions();
	}

	private void synchronizeData(GameServerInterface server) {
		// Copying live units first lets a unit that dies this tick carry its UIUnit, and so its
		// display position, into destroyedUnits; the sync below then drops copies the server does
		// not list as destroyed.
		destroyedUnits.putAll(units);
		
		synchronizeData(units, server.getUnits());
		synchronizeData(destroyedUnits, server.getDestroyedUnits());
	}
	
	private void synchronizeData(TreeMap<Integer, UIUnit> to,
			Map<Integer, GameUnit> from) {
		Iterator<Entry<Integer, UIUnit>> i = to.entrySet().iterator();
		while (i.hasNext()) {
			Entry<Integer, UIUnit> e = i.next();
			
			if (!from.containsKey(e.getKey())) {
				i.remove();
			}
		}
		
		for (Entry<Integer, GameUnit> e : from.entrySet()) {
			UIUnit u = to.get(e.getKey());
			if (u == null) {
				to.put(e.getKey(), new UIUnit(e.getValue()));
			} else {
				// Existing entries only swap their game unit, so the layout position p survives
				// the update.
				u.unit = e.getValue();
			}
		}
	}
	
	final int ITERATION_COUNT = 10;
	final double MAX_SPEED = 1000.0;
	final double HOOKE_K = 3.0;
	final double COLUMB_HACK_R = 1.0;
	private void updatePositions() {
		double timestep = 1 / 10.0;

		for (int i=0; i < ITERATION_COUNT; i++) {
			updatePositionsIter(timestep);
		}
	}
	
	private void updatePositionsIter(double timestep) {
		// Positions change in place, so units later in key order see the already moved earlier
		// ones within the same pass.
		for (Entry<Integer, UIUnit> e : units.entrySet()) {
			UIUnit uiunit = e.getValue();
			GameVector force = new GameVector(0,0);
			
			// apply Coulumb's repulsion
			for (Entry<Integer, UIUnit> e2 : units.entrySet()) {
				UIUnit uiunit2 = e2.getValue();
				if (uiunit == uiunit2) {
					continue;
				}
				
				force.add(calculateCoulumbRepulsion(uiunit, uiunit2));
			}
			
			// apply Hooke's attraction
			force.add(calculateHookeAttraction(uiunit));

			// limit the force
			normalizeForce(force);
			
			// update the position
			force.addToPoint(uiunit.p, timestep);
		}
	}

	private void normalizeForce(GameVector force) {
		if (force.compareLength(MAX_SPEED) > 0) {
			force.normalize();
			force.multiply(MAX_SPEED);
		}
	}

	
	private GameVector calculateHookeAttraction(UIUnit unit) {
		GameVector d = new GameVector(unit.p, unit.unit.p);
		d.multiply(HOOKE_K);
		return d;
	}
	
	private GameVector calculateCoulumbRepulsion(UIUnit unitA, UIUnit unitB) {
		// calculate the distance
		GameVector r = new GameVector(unitB.p, unitA.p);
		// pseudoRand never returns 0, so the replacement vector always has a length to normalize.
		if (r.compareLength(COLUMB_HACK_R) <= 0) {
			// HACK: if units are on the same place, set the distance to
			// a pseudo random one with given length
			r.x = pseudoRand();
			r.y = pseudoRand();
			r.normalize();
			r.multiply(COLUMB_HACK_R);
		}
		
		double rr = r.length();
		r.normalize();
		
		// NW = A * (1 - r/r_f) for r < r_f, 0 for r > r_f
		double idealR = unitA.visualR + unitB.visualR;
		final double MAX_F = idealR * 10;
		final double R_F_0 = idealR * 2; // distance above which the force is 0

		if (rr > R_F_0 ) {
			r.multiply(0.0);
		} else {
			// The force falls linearly from MAX_F at zero distance to 0 at R_F_0; with both
			// visualR 5, R_F_0 is 20 and a distance of 10 gives 100*10/20 = 50.
			r.multiply(MAX_F * (R_F_0 - rr) / R_F_0);
		}

		return r;
	}

	private double pseudoRand() {
		final int RANGE = 10;
		final int index = ((int)(RANGE * Math.random())) % RANGE;
		final double average = (RANGE - 1) / 2.0;
		return (index - average) / average;
	}
	
}
