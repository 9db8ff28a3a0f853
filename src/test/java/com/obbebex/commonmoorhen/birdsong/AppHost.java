package com.obbebex.commonmoorhen.birdsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part that Robolectric leaves to its caller: each service the app starts
 * gets its intents, one instance a service as on a device, bound services hand out their
 * binders, and the media player is told how long each bundled clip plays.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	/** The activity that startApp last opened. */
	ActivityController<? extends Activity> launched;

	AppHost()
	{
		// A clip's descriptor is the package file at the clip's offset: name it by that offset.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		for (String file : app.getResources().getStringArray(R.array.Audio199276_track_files))
		{
			DataSource clip = clip(file);
			ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(clipMillis(file), 0));
		}
		bind(AudioService.class);
	}

	/** The data source the app opens for a bundled clip. */
	DataSource clip(String file)
	{
		try (AssetFileDescriptor descriptor = app.getAssets().openFd("Audio199276/" + file))
		{
			return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A WAV clip's length: its data bytes (after the 44-byte header) over the bytes a second. */
	int clipMillis(String file)
	{
		try (AssetFileDescriptor descriptor = app.getAssets().openFd("Audio199276/" + file))
		{
			return (int) ((descriptor.getLength() - 44) * 1000 / 8000);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
	}

	void bind(Class<? extends Service> type)
	{
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(new Intent()));
	}

	/** Starts the launcher activity that the manifest names and waits for its track list. */
	Audio199276 startApp()
	{
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launched = startActivity(launch);
		Audio199276 activity = (Audio199276) launched.get();
		run(() -> rows(activity) > 0);
		return activity;
	}

	@SuppressWarnings("unchecked")
	ActivityController<? extends Activity> startActivity(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int rows(Activity activity)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Hands started intents to their services and runs the main thread, until done holds or five
	 * seconds pass; the services' own threads run meanwhile.
	 */
	boolean run(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/** Runs until nothing is left to start and the services' threads have had their time. */
	void settle()
	{
		long end = System.currentTimeMillis() + 300;
		run(() -> System.currentTimeMillis() > end);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent)
	{
		try
		{
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(type);
			services.get(type).withIntent(intent).startCommand(0, ++startId);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
