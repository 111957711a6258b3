/*
 * Plays a single media URI in a full-screen player widget. The URI arrives as the data of the
 * launching intent or of any later one, and both go through onNewIntent. It hands the URI to the
 * player or, if none is usable, closes the activity after showing an error for five seconds. The
 * player's close button also closes the activity, and the player is released when the activity is
 * destroyed.
 */
package de.evlator.bahn_base.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import de.evlator.bahn_base.R;
import de.evlator.player_library.widget.IMediaPlayerEventListener;
import de.evlator.player_library.widget.PlayerMaster;
import de.evlator.player_library.widget.PlayerWidget;

public class PlayerActivity extends AbstractActivity implements IMediaPlayerEventListener {

	private PlayerWidget aPlayer;
    private boolean aDelayedFinishing;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		final ViewGroup container = findViewById(R.id.video_container);
        if (container != null) {
            aPlayer = PlayerMaster.getPlayerInstance(this, container, true);
            aPlayer.setMediaPlayerEventListener(this, true);
            onNewIntent(getIntent());
        } else {
            // Without the container no player is created, so the activity closes at once without
            // an error message.
            onFinishActivity(null, false);
        }
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent != null) {
	        final Uri uri = intent.getData();
            if (uri != null && !TextUtils.isEmpty(uri.toString()) && aPlayer != null) {
                aPlayer.setupWithUri(uri);
                return;
            }
        }
        onFinishActivity(getString(R.string.textNoDataFound), true);
    }

    @Override
	public void onButtonMediaCloseClicked() {
		onFinishActivity(null, false);
	}
	
	@Override
	public void onControllerVisibilityChanged (final int visibility) {
	}

	@Override
	public void onErrorOccurred() {
	}
	
	@Override
	protected void onDestroy() {
		if (aPlayer != null) {
			aPlayer.destroyAndClear();
			aPlayer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Restarts the app if the splash has not been fired yet.
	 */
	@Override
	protected void checkSplashFired () {
		if (!Application.wasSplashFired()) {
			restartApp();
		}
	}

    public void onFinishActivity(final String error, final boolean useDelay) {
        // aDelayedFinishing stops a second call from queuing another toast and delayed finish
        // while the first is pending. It is never cleared, so once set, later calls do nothing.
        if (!isFinishing() && !aDelayedFinishing)  {
			if (useDelay) {
                aDelayedFinishing = true;
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 5000);
			} else {
                finish();
			}
        }
    }

    /**
     * Parses the URL into the intent data that onNewIntent hands to the player.
     */
    public static void startActivity(@NonNull final Context context, @NonNull final String url) {
        final Intent intent = new Intent(context, PlayerActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
