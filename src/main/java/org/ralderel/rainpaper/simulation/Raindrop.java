package org.ralderel.rainpaper.simulation;

/**
 * One raindrop in the rain simulation.
 */
public class Raindrop {
	
	/** Whether this raindrop is still alive. */
	public boolean mIsAlive = true;
	
	/** Whether this raindrop was newly created. */
	public boolean mIsNew = true;
	
	/** X, Y position of this raindrop. */
	public double mPositionX = 0, mPositionY = 0;
	
	/** Radius of this raindrop. */
	public double mRadius = 0;
	
	/** Horizontal and vertical spread of this raindrop. */
	public double mSpreadX = 0, mSpreadY = 0;
	
	/** Vertical and horizontal velocity of this raindrop. */
	public double mVelocityY = 0, mVelocityX = 0;
	
	/** Last time this raindrop spawned a new raindrop. */
	public double mLastSpawn = 0;
	
	/** How long it takes until this raindrop can spawn a new raindrop. */
	public double mNextSpawn = 0;
	
	/** Whether this raindrop was just set moving again. */
	public boolean mJustMoved = false;
	
	/** Shrinking rate of this raindrop. */
	public double mShrinkSpeed = 0;
	
	/** Parent raindrop, if existing. */
	public Raindrop mParent = null;
	
	/** Marked for cleanup? */
	public boolean mMarkedForCleanup = false;
	
	/** Time until cleanup for this raindrop. */
	public double mCleanTimer = 0;
	
}
