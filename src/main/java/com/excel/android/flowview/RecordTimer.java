/*
 * Runs a one-second tick loop on its own thread that either counts down a set duration or counts
 * up to a 100-hour cap. It posts start, tick, finish and drop callbacks to each listener through a
 * Handler. readyTimer comes first: it marks the timer running and waiting and stamps the ready
 * time. startTimer then fixes the base and stop times from the given start, posts onTimerStart and
 * launches run on a new thread. run recomputes mPastTimeMs from the wall clock on each pass and
 * ends at the stop time or when dropTimer clears mIsRunning.
 */
package com.excel.android.flowview;

import android.os.Handler;

import java.util.HashSet;

public class RecordTimer implements Runnable {
	private final static String TAG = "FlowView";
	private final static int INTERVAL = 1000; // milli sec.
	/**
	 * 100 h is 360,000,000 ms, which still fits in an int.
	 */
	private final static int LIMIT_TIME_MS = 100 * 3600 * 1000;

	private HashSet<OnRecordTimerListener> mListeners = new HashSet<OnRecordTimerListener>();
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so every callback
	 * runs there and the object must be built on a Looper thread.
	 */
	private Handler mHandler = new Handler();

	private boolean mIsRunning;
	private long mReadyTimeMs;
	private long mCountDownStartTimeMs;
	private long mTimerStopTimeMs;
	private long mEndTimeMs;
	private long mTimerTimeMs;
	private long mPastTimeMs;
	private boolean mIsTimerOn;
	private boolean mIsLimitOn;
	private boolean mIsWaiting;
	
	private boolean mIsFinished;

	public interface OnRecordTimerListener {
        void onTimerDrop();
        
        void onTimerStart();

        void onTimerTick();

		void onTimerFinish();
    }

	public void putListener(OnRecordTimerListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(OnRecordTimerListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void readyTimer() {
		mIsRunning = true;
		mIsFinished = false;
		mReadyTimeMs = System.currentTimeMillis();
		// Provisional stop time; startTimer recomputes it from the actual start.
		mTimerStopTimeMs = mReadyTimeMs + LIMIT_TIME_MS;
		mEndTimeMs = 0;
		if (mIsTimerOn) {
			mIsWaiting = true;
		} else {
			if (mIsLimitOn) {
				mPastTimeMs = 0;
				mIsWaiting = true;
			} else {
				mPastTimeMs = 0;
				mIsWaiting = true;
			}
		}
	}
	
	public void startTimer(long countDownStartTimeMs) {
		mIsWaiting = false;
		// Moving the base back by mPastTimeMs keeps time already counted: with 5,000 ms past and a
		// start at T, the base is T-5,000, so the first tick reads about 5,000 ms.
		mCountDownStartTimeMs = countDownStartTimeMs - mPastTimeMs;
		// A countdown of 60,000 ms with nothing past stops at T+60,000; with the countdown off it
		// stops at T plus the 100-hour cap.
		mTimerStopTimeMs = countDownStartTimeMs - mPastTimeMs + (mIsTimerOn ? mTimerTimeMs : LIMIT_TIME_MS);
		// notify start time.
			synchronized (mListeners) {
				for (final OnRecordTimerListener item : mListeners) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							item.onTimerStart();
						}
					});
				}
			}
		
		Thread thread = new Thread(this);
		thread.setName("RecordTimer");
		thread.start();
	}

	public void setEndTime(){
		mEndTimeMs = System.currentTimeMillis();
	}
	
	public void dropTimer() {
		mIsRunning = false;
		mIsFinished = true;
		try {
			// Blocks the calling thread for 2 s, longer than one INTERVAL, before onTimerDrop is
			// posted.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// notify drop time.
		synchronized (mListeners) {
			for (final OnRecordTimerListener item : mListeners) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						item.onTimerDrop();
					}
				});
			}
		}
	}

	public void setTimerIsOn(boolean isOn) {
		mIsTimerOn = isOn;
		// Elapsed time is reset only when stopped, so switching mode mid-run keeps the count.
		if (!mIsRunning) {
			mPastTimeMs = 0;
		}
	}

	public void setIsLimit(boolean isLimit) {
		mIsLimitOn = isLimit;
	}

	public void setTimerTime(int hour, int minutes, int sec) {
		// Computed in int before widening: 1 h 2 min 3 s gives 3,723 s, so 3,723,000 ms.
		mTimerTimeMs = ((hour * 3600) + (minutes * 60) + sec) * 1000;
		mPastTimeMs = 0;
	}

	public int[] getTimerTime() {
		return splitTime(mTimerTimeMs);
	}

	/**
	 * Returns {hours, minutes, seconds} and drops sub-second milliseconds: 3,723,999 ms becomes
	 * 3,723 s, then {1, 2, 3}.
	 */
	private int[] splitTime(long timeMs) {
		int[] ret = new int[3];
		long time = timeMs / 1000;
		ret[0] = (int) Math.floor(time / 3600); // hour
		time %= 3600;
		ret[1] = (int) Math.floor(time / 60); // min
		time %= 60;
		ret[2] = (int) Math.ceil(time); // sec
		return ret;
	}

	public long getTimerTimeMs() {
		return mTimerTimeMs - mPastTimeMs;
	}
	
	public String getTimerTimeString() {
		// Timerが無効の場合、経過時間を表示する
		int[] times = null;
		if (mIsTimerOn) {
			// Remaining time in countdown mode: 60,000 ms set with 15,000 past formats as
			// "00:00:45".
			times = splitTime(mTimerTimeMs - mPastTimeMs);
		} else {
			times = splitTime(mPastTimeMs);
		}
		return String.format("%02d:%02d:%02d", times[0], times[1], times[2]);
	}

	public long getStartTimeMs() {
		return mReadyTimeMs;
	}
	
	public long getEndTimeMs(){
		return mEndTimeMs;
	}

	public boolean isTimerOn(){
		return mIsTimerOn;
	}

	public boolean isStarted() {
		return mIsRunning;
	}

	public boolean isWaiting() {
		return mIsWaiting;
	}

	public boolean isEnded() {
		return mIsFinished;
	}

	public void setIsEnded(boolean isFinished) {
		mIsFinished = isFinished;
	}

	@Override
	public void run() {
		while (mIsRunning) {
			if (!mIsWaiting) {
				// Elapsed time is taken from the clock on each pass, so sleep drift does not build
				// up; while waiting it keeps its last value.
				mPastTimeMs = System.currentTimeMillis() - mCountDownStartTimeMs;
			}
			if (System.currentTimeMillis() < mTimerStopTimeMs) {/* continue timer */
				// notify
				synchronized (mListeners) {
					for (final OnRecordTimerListener item : mListeners) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								item.onTimerTick();
							}
						});
					}
				}
				try {
					Thread.sleep(INTERVAL);
				} catch (InterruptedException e) {
				}
			} else { /* Timer Stop! Reach timer time. */
				// State changes before the posts, so onTimerFinish listeners already see isStarted
				// false and isEnded true.
				mIsRunning = false;
				mIsFinished = true;
				mEndTimeMs = System.currentTimeMillis();
				DLog.d(TAG,"Reach timer time.");
				// notify finishing time.
				synchronized (mListeners) {
					for (final OnRecordTimerListener listener : mListeners) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onTimerFinish();
							}
						});
					}
				}
				break;
			}
		}
	}
}
