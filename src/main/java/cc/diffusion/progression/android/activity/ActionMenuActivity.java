package cc.diffusion.progression.android.activity;

public interface ActionMenuActivity {
	/**
	 * get the menu ID of the local menu
	 */
	public int getMenuId();
}
