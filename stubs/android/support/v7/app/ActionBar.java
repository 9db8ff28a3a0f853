/*
 * Stand-in for the support library's ActionBar, under the member names this app calls; each is
 * handed to the platform action bar that the toolbar became.
 */
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar)
	{
		this.actionBar = actionBar;
	}

	/** Shows the action bar. */
	public void a()
	{
		actionBar.show();
	}

	/** Shows the title. */
	public void b()
	{
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/** Home as an up button. */
	public void a(boolean enabled)
	{
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** Home button enabled. */
	public void b(boolean enabled)
	{
		actionBar.setHomeButtonEnabled(enabled);
	}

	/** The logo in place of the icon. */
	public void c(boolean enabled)
	{
		actionBar.setDisplayUseLogoEnabled(enabled);
	}

	/** The title. */
	public void a(CharSequence title)
	{
		actionBar.setTitle(title);
	}
}
