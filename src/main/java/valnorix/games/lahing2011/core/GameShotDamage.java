/*
 * Pairs a target number with a damage amount in public mutable fields.
 */
package valnorix.games.lahing2011.core;

public class GameShotDamage
{
	public int	target;
	public int	damage;

	public GameShotDamage(int target, int damage)
	{
		this.target = target;
		this.damage = damage;
	}
}
