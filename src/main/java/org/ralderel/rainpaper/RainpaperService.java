/*
 * Runs the live wallpaper: each engine draws through a GL view bound to the wallpaper surface and,
 * outside preview, also starts background-refresh and weather scheduling and location updates. The
 * engine creates its RainpaperView on the first surface. It pauses and resumes the view with
 * visibility and passes home-screen scroll offsets to the renderer. Location updates follow
 * LocationServicesChangedEvent posts on the default EventBus, which the engine registers for in
 * onCreate and unregisters from in onDestroy.
 */
package org.ralderel.rainpaper;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.ralderel.rainpaper.events.LocationServicesChangedEvent;
import org.ralderel.rainpaper.graphics.MainRenderer;
import org.ralderel.rainpaper.weather.WeatherSynchronizer;

public class RainpaperService extends WallpaperService {
	/**
	 * The system calls this for each wallpaper instance, including a preview, so each instance
	 * gets its own engine and state.
	 */
	@Override public Engine onCreateEngine() {
		return new RainpaperEngine();
	}
	
	// Public, so EventBus may call its subscriber method from another package.
	public class RainpaperEngine extends Engine {
		/**
		 * Set only outside preview; a non-null value marks that EventBus registration and location
		 * handling are live, which onDestroy tests.
		 */
		private LocationHelper mLocationHelper;
		/**
		 * Created on the first surface and kept until onDestroy, so later surfaces reuse it.
		 */
		private RainpaperView mView;
		
		RainpaperEngine() {
			super();
		}
		
		@Override	
		public void onCreate( SurfaceHolder surfaceHolder ) {
			super.onCreate( surfaceHolder );
			
			// A preview engine skips this whole block, so it schedules nothing, has no location
			// helper and never registers with EventBus.
			if ( !isPreview() ) {
				// If we are not in preview, schedule background refresh and weather synchronization
				Intent intent = new Intent( RainpaperService.this, RefreshService.class );
				intent.setAction( RefreshService.ACTION_SCHEDULE );
				RainpaperService.this.startService( intent );

				Intent weatherIntent = new Intent( RainpaperService.this, WeatherSynchronizer.class );
				weatherIntent.setAction( "org.ralderel.rainpaper.weather.action.ACTION_SCHEDULE" );
				RainpaperService.this.startService( weatherIntent );

				mLocationHelper = new LocationHelper( RainpaperService.this );
				// Updates start only when both location and weather sync are enabled; otherwise
				// they wait for a LocationServicesChangedEvent to turn them on.
				if ( mLocationHelper.isLocationEnabled() && mLocationHelper.isWeatherSyncEnabled() ) {
					mLocationHelper.enableLocationUpdates();
				}

				// Registered after mLocationHelper is set, so onEvent always finds a helper to
				// call.
				EventBus.getDefault().register( this );

				// Asks for onOffsetsChanged calls as the home screen scrolls; those calls feed the
				// renderer's offsets.
				setOffsetNotificationsEnabled( true );
			}
		}

		@Override
		public void onDestroy() {
			// Only a non-preview engine has a helper, and only that engine registered with
			// EventBus, so the same check guards the unregister.
			if ( mLocationHelper != null ) {
				EventBus.getDefault().unregister( this );
				mLocationHelper.disableLocationUpdates();
				mLocationHelper = null;
			}

			// Clearing the field makes later callbacks such as onVisibilityChanged find no view
			// and do nothing.
			if ( mView != null ) {
				mView.onDestroy();
				mView = null;
			}

			super.onDestroy();
		}

		@Subscribe
		public void onEvent( LocationServicesChangedEvent event ) {
			// Both the services switch and the event's request flag must be on; any other
			// combination turns updates off.
			if ( event.isLocationServicesEnabled() && event.shouldRequestUpdates() ) {
				mLocationHelper.enableLocationUpdates();
			} else {
				mLocationHelper.disableLocationUpdates();
			}
		}
		
		@Override
		public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset ) {
			super.onOffsetsChanged( xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset );

			if ( mView != null ) {
				// Only the x and y offsets are forwarded; steps and pixel offsets are ignored, and
				// offsets arriving before the first surface are dropped.
				mView.setOffsets( xOffset, yOffset );
			}
		}
		
		@Override
		public void onSurfaceCreated( SurfaceHolder holder ) {
			super.onSurfaceCreated( holder );

			// One view serves every surface of this engine: it follows the holder's callbacks.
			if ( mView == null ) {
				mView = new RainpaperView( RainpaperService.this );
				// Resumed at once, so the renderer starts without waiting for a visibility change.
				mView.onResume();
			}
		}
		
		@Override
		public void onVisibilityChanged( boolean visible ) {
			super.onVisibilityChanged( visible );

			if ( mView != null ) {
				// Pausing while hidden stops drawing; the EGL context is kept across the pause
				// because of setPreserveEGLContextOnPause.
				if ( visible ) {
					mView.onResume();
				} else {
					mView.onPause();
				}
			}
		}

		/**
		 * GLSurfaceView that draws onto the engine's surface rather than a window, and also serves
		 * as the renderer's callback target.
		 */
		private class RainpaperView extends GLSurfaceView implements MainRenderer.Callbacks {
			private MainRenderer mRenderer;

			public RainpaperView( Context context ) {
				super( context );
				
				startup();
			}
			
			/**
			 * GLSurfaceView requires the EGL version and config calls before setRenderer and the
			 * render mode after it, so this order must stay.
			 */
			private void startup() {
				mRenderer = new MainRenderer( this.getContext(), this, 0 );
				
				setEGLContextClientVersion( 2 );
				// Asks for 8-bit red, green and blue with no alpha, depth or stencil buffer.
				setEGLConfigChooser( 8, 8, 8, 0, 0, 0 );
				setPreserveEGLContextOnPause( true );
				setRenderer( mRenderer );
				// Frames are drawn only when a render is requested or the surface changes, not in
				// a continuous loop.
				setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
			}
			
			@Override
			public SurfaceHolder getHolder() {
				return RainpaperEngine.this.getSurfaceHolder();
			}
			
			@Override
			public void onPause() {
				super.onPause();

				// The GL thread is paused first and the renderer told afterwards; onResume follows
				// the same order.
				mRenderer.onPause();
			}
			
			@Override
			public void onResume() {
				super.onResume();

				mRenderer.onResume();
			}

			// Stops the renderer and its GL thread for good.
			void onDestroy() {
				// Pausing first lets the renderer run its pause handling before
				// onDetachedFromWindow stops the GL thread.
				onPause();
				onDetachedFromWindow();
			}

			public void setOffsets( double x, double y ) {
				if ( mRenderer != null ) {
					mRenderer.setOffsets( x, y );
				}
			}
		}
	}
}
