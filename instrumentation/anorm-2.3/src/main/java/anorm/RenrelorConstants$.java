/*
 * Mimics a Scala object: one static MODULE$ instance exposes a fixed action name through an
 * accessor.
 */
package anorm;

public final class RenrelorConstants$ {
	public static final RenrelorConstants$ MODULE$ = new RenrelorConstants$();

	private final String ANORM_CONTROLLER_ACTION;
	
	public String ANORM_CONTROLLER_ACTION() {
		return ANORM_CONTROLLER_ACTION;
	}
	
	private RenrelorConstants$() {
		ANORM_CONTROLLER_ACTION = "AnormControllerAction";
	}
}
