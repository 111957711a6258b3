/*
 * Shows the current time, the approach time, an approach delay and the time left until the stop,
 * each in its own text view. Values are in seconds: the current time is the epoch in seconds, and
 * the approach time is compared against it. update stores new approach values, and refresh writes
 * them out. A handler on the main looper calls refresh again about once a minute. The last drawn
 * values are cached, so a text view is only rewritten when its value changes. The timer runs from
 * attach to detach.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.bahn_base.R;
import de.evlator.model.session.Session;
import de.evlator.ui.utils.ViewUtil;
import de.evlator.utils.CalendarUtil;

public class StationInfoView extends LinearLayout
{
     private TextView aViewCurrentTime;
     private TextView aViewTimeUntilStop;
     private TextView aViewTimeApproach;
     private TextView aViewTimeApproachDelay;

     /**
      * Each message it handles calls refresh, which queues the next message, so the timer keeps
      * going on its own.
      */
     private Handler  aHandler;

     /**
      * Values requested through update: the approach as epoch seconds and the delay in seconds.
      */
     private long     aTimeApproach;
     private int      aTimeApproachDelay;

     /**
      * Values last written to the views. They start at zero, so an approach time or delay of zero
      * counts as already drawn until something else has been shown.
      */
     private long     aDrawTimeCurrent;
     private long     aDrawTimeApproach;
     private int      aDrawTimeApproachDelay;

     public StationInfoView( final Context context )
     {
          this( context, null );
     }

     public StationInfoView( final Context context, final AttributeSet attrs )
     {
          this( context, attrs, 0 );
     }

     public StationInfoView( final Context context, final AttributeSet attrs, final int defStyle )
     {
          super( context, attrs, defStyle );

          initialize( context );
     }

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     public StationInfoView( final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes )
     {
          super( context, attrs, defStyleAttr, defStyleRes );

          initialize( context );
     }

     private void initialize( final @NonNull Context ctx )
     {
          // Bound to the main looper so that refresh, which touches the views, runs on the UI
          // thread whichever thread builds the view.
          aHandler = new Handler( Looper.getMainLooper( ) ) {
               @Override
               public void handleMessage( final Message msg )
               {
                    refresh( );
               }
          };
     }

     @Override
     protected void onFinishInflate( )
     {
          super.onFinishInflate( );

          // The delay view is not looked up here; it is resolved at attach, where it may also be
          // found outside this layout.
          aViewCurrentTime = findViewById( R.id.text_time_current );
          aViewTimeApproach = findViewById( R.id.text_time_approach );
          aViewTimeUntilStop = findViewById( R.id.text_time_until_stop );
     }

     @Override
     protected void onAttachedToWindow( )
     {
          super.onAttachedToWindow( );

          aViewTimeApproachDelay = findViewById( R.id.text_time_approach_delay );

          if (aViewTimeApproachDelay == null)
          {
               // Falls back to a sibling of this view when the delay text is not among its own
               // children.
               aViewTimeApproachDelay = (TextView) ViewUtil.findSiblingViewById( this, R.id.text_time_approach_delay );
          }

          // Shows what was set before the attach and starts the minute timer again.
          refresh( );
     }

     @Override
     protected void onDetachedFromWindow( )
     {
          // The minute timer stops until the next attach.
          if (aHandler != null)
               aHandler.removeCallbacksAndMessages( null );

          super.onDetachedFromWindow( );
     }

     /**
      * Only a value that differs from the stored one triggers refresh; repeating the same values
      * leaves the views and the pending tick untouched.
      */
     public void update( final long timeApproach, final int delay )
     {
          boolean needRefresh = false;

          // Approach time changed?
          if (aTimeApproach != timeApproach)
          {
               aTimeApproach = timeApproach;
               needRefresh = true;
          }

          // Approach delay changed?
          if (aTimeApproachDelay != delay)
          {
               aTimeApproachDelay = delay;
               needRefresh = true;
          }

          // Refresh fields?
          if (needRefresh)
          {
               refresh( );
          }
     }

     private void refresh( )
     {
          // Remove all refresh messages
          if (aHandler != null)
               aHandler.removeCallbacksAndMessages( null );

          // Get current time
          boolean timeChanged = false;
          // Second resolution: any refresh in a new second rewrites the clock text and recomputes
          // the remaining time.
          final long currTime = System.currentTimeMillis( ) / 1000;

          if (currTime != aDrawTimeCurrent)
          {
               aDrawTimeCurrent = currTime;
               timeChanged = true;

               // Update current time
               if (aViewCurrentTime != null)
               {
                    aViewCurrentTime.setText( CalendarUtil.formatTimeToHoursAndMin( currTime ) );
                    ViewCompat.postInvalidateOnAnimation( aViewCurrentTime );
               }
          }

          // Has time to approach changed?
          if (aTimeApproach != aDrawTimeApproach)
          {
               aDrawTimeApproach = aTimeApproach;
               timeChanged = true;

               // Update time to approach
               if (aViewTimeApproach != null)
               {
                    // A non-positive approach time is shown as "-".
                    aViewTimeApproach.setText( ( aTimeApproach > 0 ) ? CalendarUtil.formatTimeToHoursAndMin( aTimeApproach ) : "-" );
                    ViewCompat.postInvalidateOnAnimation( aViewTimeApproach );
               }
          }

          // Has approach delay changed?
          if (aTimeApproachDelay != aDrawTimeApproachDelay)
          {
               // Update time to approach delay
               if (aViewTimeApproachDelay != null)
               {
                    // Marked as drawn only once there is a view to draw it, which is found at
                    // attach.
                    aDrawTimeApproachDelay = aTimeApproachDelay;

                    if (aDrawTimeApproachDelay > 0)
                    {
                         // Rounds up to whole minutes: 61 s gives 1 + 1 = 2 min, while 120 s gives
                         // exactly 2 min.
                         final int delayInMin = aDrawTimeApproachDelay / 60 + ( ( aDrawTimeApproachDelay % 60 == 0 ) ? 0 : 1 );

                         if (delayInMin > 0)
                         {
                              final StringBuilder delayText = new StringBuilder( );

                              // Built as "(N text)", where the text is the localized string looked
                              // up by that key.
                              delayText.append( '(' ).append( delayInMin ).append( ' ' ).append( Session.getLocalizedString( getContext( ), "PIT_SCHEDULE_DELAY" ) ).append( ')' );

                              aViewTimeApproachDelay.setText( delayText.toString( ) );
                              aViewTimeApproachDelay.setVisibility( View.VISIBLE );
                         }
                         else
                         {
                              aViewTimeApproachDelay.setVisibility( View.GONE );
                         }
                    }
                    else
                    {
                         aViewTimeApproachDelay.setVisibility( View.GONE );
                    }

                    ViewCompat.postInvalidateOnAnimation( aViewTimeApproachDelay );
               }
          }

          // Has time been changed?
          if (timeChanged)
          {
               // Update time until stop
               if (aViewTimeUntilStop != null)
               {
                    final StringBuilder text = new StringBuilder( );

                    // Uses the drawn values, so the difference matches what the two time views
                    // show. With no approach time the difference is negative.
                    int diffInSec = (int) ( aDrawTimeApproach - aDrawTimeCurrent );

                    if (diffInSec >= 0)
                    {
                         // Partial minutes round up. For example, 3725 s gives 62 full minutes
                         // with 5 s left over, so 63 min.
                         int timeInMin = diffInSec / 60;

                         if (diffInSec % 60 != 0)
                         {
                              timeInMin++;
                         }

                         int value;

                         // From 60 minutes on, the text is split into two-digit hours and minutes;
                         // 63 min becomes "01 h 03 min".
                         if (timeInMin >= 60)
                         {
                              value = timeInMin / 60;

                              if (value < 10)
                              {
                                   text.append( "0" );
                              }

                              text.append( value ).append( " h" ).append( ' ' );

                              value = timeInMin % 60;
                         }
                         else
                         {
                              value = timeInMin;
                         }

                         if (value < 10)
                         {
                              text.append( "0" );
                         }

                         text.append( value ).append( " min" );
                    }
                    else
                    {
                         // A stop time already in the past, or no approach time at all, is shown
                         // as "-".
                         text.append( "-" );
                    }

                    aViewTimeUntilStop.setText( text.toString( ) );
                    ViewCompat.postInvalidateOnAnimation( aViewTimeUntilStop );
               }
          }

          // Send refresh message
          if (aHandler != null)
               aHandler.sendEmptyMessageDelayed( 0, 60 * 1000 );
     }

}
