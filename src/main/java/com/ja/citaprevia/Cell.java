/*
 * Models one calendar grid cell: either a weekday header label or a numbered day, with its
 * bounding rectangle and precomputed text offsets. The constructors configure the paint and
 * measure the text once, and draw uses those offsets to center it. draw highlights the cell when
 * it is the one held in CalendarView.mToday, and hitTest checks whether a point falls inside the
 * bounds.
 */
package com.ja.citaprevia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Cell {
	int ex, ey;
	protected Rect mBound = null; 
	protected Rect mBoundText = null;
	protected int mDayOfMonth = 1;
	protected int mMonth=1;
	protected  int mNumCitas = 0;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint mPaintRectText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint mPaintRectTextAlt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	int mRatio;
	int mPosicion = -1;
	
	int dx, dy;
	String mDayOfWeek;

	/**
	 * Header constructor: mDayOfWeek becomes non-null, which sends draw down the label branch;
	 * mBoundText stays null.
	 */
	public Cell(String text, Rect bound, float text_size) {
		this.mDayOfWeek = text;
		this.mBound = bound; 

		mPaint.setTextSize(text_size);
		mPaint.setColor(Color.WHITE);
		mPaint.setFakeBoldText(true);
		// dx is half the text width and dy half the ascent-to-descent height, so a 30px-wide label
		// gets dx 15, shifted left from the bound's center.
		dx = (int)(mPaint.measureText(this.mDayOfWeek)/2);
		dy = (int)(-mPaint.ascent()+mPaint.descent())/2;
	}
	
	public Cell(int day, Rect bound, float text_size, float ratio) {
		// Each shorter day constructor delegates to the full one with month -1 and position -1.
		this(day, -1, 0, bound, -1, text_size, 0f, ratio);
	}
	
	public Cell(int day, int numCitas, Rect bound, float text_size, float ratio) {
		this(day, -1, numCitas, bound, -1, text_size, 7.0f, ratio);
	}
	
	public Cell(int day, Rect bound, float text_size, float text_size_citas, float ratio) {
		this(day, -1, 0, bound, -1, text_size, text_size_citas, ratio);
	}
	
	public Cell(int day, int numCitas, Rect bound, float text_size, float text_size_citas, float ratio) {
		this(day, -1, numCitas, bound, -1, text_size, text_size_citas, ratio);
	}

	public Cell(int day, int numCitas, Rect bound, int posicion, float text_size, float text_size_citas, float ratio) {
		this(day, -1, numCitas, bound, posicion, text_size, text_size_citas, ratio);
	}
	
	/**
	 * mDayOfWeek stays null here, so draw renders the day number; text_size_citas is accepted but
	 * not stored.
	 */
	public Cell(int day, int month, int nCitas, Rect bound, int posicion, float text_size, float text_size_citas, float ratio) {
		this.mDayOfMonth = day;
		this.mMonth = month;
		this.mBound = bound; 
		mBoundText = new Rect(bound);
		this.mNumCitas = nCitas;
		// The ratio is truncated, so 1.9 becomes 1.
		this.mRatio = (int)ratio;
		mPosicion=posicion;
		mPaint.setTextSize(text_size);
		
		mPaint.setColor(Color.WHITE);
		mPaint.setFakeBoldText(true);
		dx = (int)(mPaint.measureText(String.valueOf(this.mDayOfMonth))/2f);
		dy = (int)(-mPaint.ascent()+mPaint.descent())/2;
	}
	
	protected void draw(Canvas canvas) {
		if (this.mDayOfWeek != null) {
			canvas.drawText(this.mDayOfWeek, mBound.centerX()-dx, mBound.centerY()+dy, mPaint);
		} else {
			// Highlight today's cell
			if (CalendarView.mToday==this) {
				// Insets the highlight: a top of 200 becomes 202 and a right of 400 becomes 398.
				Rect rect = new Rect(mBound.left, (int)((double)mBound.top*1.01), (int)((double)mBound.right*0.995), mBound.bottom);
				canvas.drawRect(rect, mPaintRectText);
			}
			// Drawn after the highlight so the number stays on top.
			canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX()-dx, mBound.centerY()+dy, mPaint);
		}
	}

	public int getDayOfMonth() {
		return mDayOfMonth;
	}
	
	/**
	 * Rect.contains counts the left and top edges as inside, but not the right and bottom edges.
	 */
	public boolean hitTest(int x, int y) {
		return mBound.contains(x, y);
	}

	public Rect getBound() {
		return mBound;
	}
	
	public int getMonth()
	{
		return mMonth;
	}
	
	public String toString() {
		return String.valueOf(mDayOfMonth) + "(" + mBound.toString() + ")";
	}
	
	public int getPosition() {
		return mPosicion;
	}
	
	public int getNumCitas(){
		return mNumCitas;
	}
}
