/*
 * Draws a month calendar: a top bar with the month title and two arrow drawables, a row of weekday
 * initials, and six rows of day cells in a square area sized from the view's smaller side.
 * initCells rebuilds the 7x7 mCells grid from mHelper and the appointment list. It runs from
 * onLayout and from each navigation method before invalidate; onDraw only paints what it built.
 * Weekday cells are white when a Cita falls on that date and gray otherwise, while weekend columns
 * are always gray. Touches reach an OnCellTouchListener either as the hit cell or as -1/1 for the
 * left/right end of the top bar.
 */
package com.ja.citaprevia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarView extends View{

    /**
     * These layout sizes are static, so every CalendarView shares them. The defaults in the static
     * block are replaced by resource dimensions in initCalendarView, and the cell size and left
     * margin are replaced again by each initCells.
     */
    private static int CELL_HEIGH;
	private static int CELL_MARGIN_LEFT;
	private static float CELL_TEXT_SIZE;
    private static float CELL_TEXT_SIZE_SMALL;
	private static int CELL_MARGIN_TOP;
	private static int CELL_WIDTH;
	private static float TITLE_TEXT_SIZE;
	private static int WEEK_LEFT_MARGIN;
	private static int WEEK_TOP_MARGIN;

	/**
	 * Holds the displayed year and month and supplies each row's day digits. Every month change
	 * replaces or advances it and must be followed by initCells.
	 */
	MonthDisplayHelper mHelper;

	/**
	 * 30% of the cell height, truncated, e.g. 86 px gives 25. It is handed to every day cell and
	 * set in initCells before any cell is created.
	 */
	private static float RATIO_SIZE;

	/**
	 * Matched against day cells by isInListCitas. setListCitas does not rebuild the cells, so a
	 * new list shows only after the next initCells.
	 */
	private ArrayList<CitaPreviaCita.Cita> listCitas = new ArrayList<>();
	private Calendar mRightNow = null;
	private Drawable mFlechaIzq = null;
	private Drawable mFlechaDch = null;
	/**
	 * Holds the marked cell while its month is off screen, so the mark can come back when that
	 * month is shown again.
	 */
	private Cell mTodayNotFocused = null;
	
	private OnCellTouchListener mOnCellTouchListener;
	/**
	 * Row 0 holds the weekday headers and rows 1 to 6 the days; entries stay null until the first
	 * initCells.
	 */
	private Cell[][] mCells;
	Drawable mDecoration;
    private String title_text;
    /**
     * Static, so the marked cell is shared by all instances; each constructor resets it to null.
     */
    static Cell mToday;
    
    static {
    	CELL_HEIGH = 53;
    	CELL_MARGIN_LEFT = 39;
    	CELL_MARGIN_TOP = 92;
    	CELL_WIDTH = 58;
    	WEEK_LEFT_MARGIN = 40;
    	WEEK_TOP_MARGIN = 74;
    }

    public CalendarView(Context context) {
        this(context, null);
    }
    
    public void setListCitas(ArrayList<CitaPreviaCita.Cita> listCitas){
    	this.listCitas  = listCitas;
    }
    
    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mCells = new Cell[7][7];
        mOnCellTouchListener = null;
        mDecoration = null;
        mToday = null;
        
        title_text = "";
        initCalendarView();
    }
    
    private void initCalendarView()    {
    	// Uses a fixed GMT+1 zone and the Spanish locale, whose first day of week, Monday, is what
    	// MonthDisplayHelper puts in column 0. This matches the L to D headers drawn later.
    	mRightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"), new Locale("es","ES"));
    	
    	Resources res = this.getResources();
    	
    	WEEK_TOP_MARGIN = (int)res.getDimension(com.ja.citaprevia.R.dimen.week_top_margin);
    	WEEK_LEFT_MARGIN = (int)res.getDimension(com.ja.citaprevia.R.dimen.week_left_margin);
    	CELL_MARGIN_TOP = (int)res.getDimension(com.ja.citaprevia.R.dimen.cell_margin_top);
    	CELL_MARGIN_LEFT = (int)res.getDimension(com.ja.citaprevia.R.dimen.cell_margin_left);
    	CELL_TEXT_SIZE = res.getDimension(com.ja.citaprevia.R.dimen.cell_text_size);
        CELL_TEXT_SIZE_SMALL = res.getDimension(com.ja.citaprevia.R.dimen.cell_text_size_small);

    	TITLE_TEXT_SIZE = res.getDimension(com.ja.citaprevia.R.dimen.title_text_size);
    	mFlechaIzq = res.getDrawable(com.ja.citaprevia.R.drawable.flecha_izq);
    	mFlechaDch = res.getDrawable(com.ja.citaprevia.R.drawable.flecha_dch);
    	
    	mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), mRightNow.getFirstDayOfWeek());
    }
    
    private void initCells(){

    	class CalendarDay {
    		public int day, month, year;
    		public boolean thisMonth;

            public CalendarDay(int day, int month, int year, boolean thisMonth){
                super();
                this.day = day;
                this.month = month;
                this.year = year;
                this.thisMonth = thisMonth;
            }

    		public CalendarDay(int day, int month, int year){
    		    this(day, month, year, false);
            }
    	}

    	// Six weeks of seven days covers any month. VDia holds 1-based months, unlike the 0-based
    	// mHelper.getMonth().
    	int h = 6, w = 7;
        CalendarDay[][] VDia = new CalendarDay[h][w];
        int year = mHelper.getYear();
        // Turns true at the first day of the shown month. Out-of-month digits seen before that
        // belong to the previous month, and those after it to the next.
        boolean currentMonth = false;
        int[] days;

        for (int row = 0; row < VDia.length; row++) {
            days = mHelper.getDigitsForRow(row);

            for(int i=0; i < days.length; i++) {
                if (mHelper.isWithinCurrentMonth(row,i)) {
                    currentMonth = true;
                    VDia[row][i] = new CalendarDay(days[i], mHelper.getMonth() + 1, mHelper.getYear(), true);
                }
                else {
                    int month = 0;

                    // Next month in 1-based form. From December (getMonth() 11) it wraps to month
                    // 1 of the following year; otherwise it is getMonth()+2, e.g. March (2) gives
                    // 4.
                    if(currentMonth){
                        if(mHelper.getMonth() + 1 > 11) {
                            month = 1;
                            year = mHelper.getYear() + 1;
                        }else {
                            month = mHelper.getMonth() + 2;
                            year = mHelper.getYear();
                        }
                    }
                    else{
                        // Previous month in 1-based form. From January (0) it wraps to 12 of the
                        // previous year; otherwise it is getMonth() itself, e.g. March (2) gives
                        // 2.
                        if(mHelper.getMonth() - 1 < 0) {
                            month = 12;
                            year = mHelper.getYear() - 1;
                        }else {
                            month = mHelper.getMonth();
                            year = mHelper.getYear();
                        }
                    }
                    VDia[row][i] = new CalendarDay(days[i], month, year);
                }
            }
        }

    	// The shown year and month; the zero-based month picks the month name.
    	int year_calendar = mHelper.getYear();
    	int month_calendar = mHelper.getMonth();
    	
    	Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"), new Locale("es","ES"));
    	
    	int year_today = rightNow.get(Calendar.YEAR);
    	int month_today = rightNow.get(Calendar.MONTH);
    	int day_today = rightNow.get(Calendar.DAY_OF_MONTH);

    	if(year_calendar == year_today && month_calendar == month_today)
    		day_today = rightNow.get(Calendar.DAY_OF_MONTH);
    	
		DateFormatSymbols mes = new DateFormatSymbols(new Locale("es","ES"));
    	String title = mes.getMonths()[month_calendar];
		title = Utility.firstUpper(title);

		title_text = title + " " + String.valueOf(year_calendar);

        // Ajustar el tamaño según orientacion
        int min = 0;
        // The grid is a square on the smaller side. At 700x1000 with CELL_MARGIN_TOP 92: min is
        // 700, CELL_WIDTH 100, CELL_HEIGH (700-92)/7 = 86 and CELL_MARGIN_LEFT 0. At 1000x700 the
        // left margin is 150, which centers the grid.
        if(super.getWidth() > super.getHeight()){
            min = super.getHeight();
		}
		else {
            min = super.getWidth();
		}

		CELL_WIDTH = min/7;
		CELL_HEIGH = (min - CELL_MARGIN_TOP)/7;
		CELL_MARGIN_LEFT = (super.getWidth() - min)/2;

		//Cogemos el 30% del alto de la celda
		RATIO_SIZE = (int)(CELL_HEIGH * 0.3);
    	// One Rect walks across the grid and every cell gets a copy, so later offsets never move
    	// cells already built.
    	Rect cellRect = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_MARGIN_LEFT + CELL_WIDTH, CELL_MARGIN_TOP + CELL_HEIGH);
    	     	   	
    	Boolean refreshToday = false;
    	
    	// Restores a mark stashed when its month was left, so it can be matched against the new
    	// cells below.
    	if (mToday == null && mTodayNotFocused != null)
    	{
    		mToday = mTodayNotFocused;
    		mTodayNotFocused = null;
    	}
    	
    	// week head cells
    	String[] headers = {"L", "M", "X", "J", "V", "S", "D"};
    	for(int i=0; i<headers.length; i++) {
    		mCells[0][i] = new WhiteCell(headers[i], new Rect(cellRect), CELL_TEXT_SIZE);

    		cellRect.offset(CELL_WIDTH, 0);
    	}
    	
    	// day cells
    	cellRect.offset(0, CELL_HEIGH);
    	// Returns to the first column after the header row; the same reset ends each day row.
    	cellRect.left = CELL_MARGIN_LEFT;
    	cellRect.right = CELL_MARGIN_LEFT + CELL_WIDTH;
       for(int i=1; i<mCells.length; i++)
    	{
    		for(int j=0; j<mCells[i].length; j++)
    		{
    		    //Inicializar celdas Sabado y Domingo en gris
    			if(j == 5 || j == 6) {
                    // Weekend columns 5 and 6 never look up appointments.
                    mCells[i][j] = new GrayCell(VDia[i - 1][j].day, new Rect(cellRect), CELL_TEXT_SIZE);
                }
    			else{
                    mCells[i][j] = getStatusCell(VDia[i-1][j].day, VDia[i-1][j].month, VDia[i-1][j].year, new Rect(cellRect), CELL_TEXT_SIZE, CELL_TEXT_SIZE_SMALL);
                }

    			if (mToday != null)
    			{
    				// The mark moves to the new cell object with the same day and month; the year
    				// is not compared.
    				if (VDia[i-1][j].day == mToday.getDayOfMonth() && VDia[i-1][j].month == mToday.getMonth())
    				{
    					mToday = mCells[i][j]; 
    					mTodayNotFocused = null;
    					refreshToday = true;
    				}
    			}
    			
    			cellRect.offset(CELL_WIDTH, 0);
    		}
        cellRect.offset(0, CELL_HEIGH);
    	cellRect.left = CELL_MARGIN_LEFT;
    	cellRect.right = CELL_MARGIN_LEFT + CELL_WIDTH;
    	}

    	
    	// No cell matched, so the mark is set aside and mToday cleared, which also keeps onDraw
    	// from drawing mDecoration.
    	if (!refreshToday)
    	{
    		mTodayNotFocused = mToday;
    		mToday = null;
    	}
    }
    
    private Cell getStatusCell(int day, int month, int year, Rect area, float textSize1, float textSize2){
    	int position = isInListCitas(day, month, year);
    	// A match gives a white cell carrying the appointment's index in listCitas; no match gives
    	// a gray one.
    	if (position >= 0){
    		return new WhiteCell(day, month, area, position, textSize1, textSize2);
    	}
    	else{
    		return new GrayCell(day, area, textSize1);
    	}
    }
    
    /**
     * Returns the index of the first Cita whose dia, mes (1-based) and anio parse to the given
     * date, or -1 if none does. A non-numeric field throws NumberFormatException.
     */
    private int isInListCitas(int day, int month, int year){
    	for(int i=0 ; i<listCitas.size() ; i++){
    		if (Integer.parseInt(listCitas.get(i).dia) == day && Integer.parseInt(listCitas.get(i).mes) == month && Integer.parseInt(listCitas.get(i).anio) == year){
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centers the arrows vertically in the top bar of height WEEK_TOP_MARGIN: with 74 and a
        // 30-high arrow, the top is 22 and the bottom 52. The right arrow reuses the left arrow's
        // height.
        mFlechaIzq.setBounds(WEEK_LEFT_MARGIN, (WEEK_TOP_MARGIN - mFlechaIzq.getMinimumHeight()) / 2,
        				WEEK_LEFT_MARGIN + mFlechaIzq.getMinimumWidth(), (WEEK_TOP_MARGIN + mFlechaIzq.getMinimumHeight()) / 2);
        mFlechaDch.setBounds(super.getWidth() - WEEK_LEFT_MARGIN - mFlechaDch.getMinimumWidth(), (WEEK_TOP_MARGIN - mFlechaIzq.getMinimumHeight()) / 2 ,
        		super.getWidth() - WEEK_LEFT_MARGIN, (WEEK_TOP_MARGIN + mFlechaIzq.getMinimumHeight()) / 2);
        // Cells are sized from getWidth and getHeight, which are known only at layout, so the grid
        // is rebuilt here.
        initCells();

        super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * Only this method and the constructor set mRightNow; month navigation changes only mHelper.
     */
    public void setTimeInMillis(long milis){
    	mRightNow.setTimeInMillis(milis);
    	mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), mRightNow.getFirstDayOfWeek());
        initCells();

    	invalidate();
    }

    public int getYear(){
        return mHelper.getYear();
    }

    public int getMonth(){
        return mHelper.getMonth();
    }
    
    public void nextMonth(){
    	mHelper.nextMonth();
        initCells();
    	invalidate();
    }
    
    public void previousMonth(){
    	mHelper.previousMonth();
        initCells();
    	invalidate();
    }

    /**
     * True when day is the last day of the shown month, e.g. 29 for February in a leap year.
     */
    public boolean lastDay(int day) {
        if(mHelper.getNumberOfDaysInMonth() == day) {
            return true;
        }
        return false;
    }

    public boolean firstDay(int day) {
        if (day == 1) {
            return true;
        }
        return false;
    }
    /**
     * The cell is not checked against the shown month here; the next initCells keeps the mark or
     * sets it aside.
     */
    public void markDay(Cell cell){
    	mToday =  cell;
        invalidate();
    }
    /**
     * Shows the current month without touching mRightNow, so getDate still returns the last date
     * set.
     */
    public void goToday(){
    	Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"), new Locale("es","ES"));
    	mHelper = new MonthDisplayHelper(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.getFirstDayOfWeek());
    	initCells();
    	invalidate();
    }
    
    /**
     * Returns the live Calendar, not a copy, so changing it alters the view's date without
     * updating mHelper.
     */
    public Calendar getDate(){
    	return mRightNow;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
       
        // Every cell is tested on each MotionEvent whatever its action, so the listener can be
        // called on down, move and up alike.
        if (mOnCellTouchListener != null) {
        	Boolean hit = false;
        	for (Cell[] row : mCells) {
        		for (Cell c : row) {
        			if (c.hitTest((int)event.getX(), (int)event.getY())) {
        				hit = true;
        				mOnCellTouchListener.onTouch(c);
        			}
        		}
        	}
        	if (!hit)
        	{
        		// Without a cell hit, the left 15% of the top bar means -1 and the right 15% means
        		// 1. On a 1000 px wide view that is x below 150 or from 850 on.
        		if(new Rect(0, 0, (int)(super.getWidth() * 0.15), WEEK_TOP_MARGIN).contains((int)event.getX(), (int)event.getY())){
        			mOnCellTouchListener.onTouch(-1);
        		}
        		else if(new Rect((int)(super.getWidth() * 0.85), 0, super.getWidth(), WEEK_TOP_MARGIN).contains((int)event.getX(), (int)event.getY())){
        			mOnCellTouchListener.onTouch(1);
        		}
        	}

        }
        return super.onTouchEvent(event);
    }
    
    
    public void setOnCellTouchListener(OnCellTouchListener listener){
    	mOnCellTouchListener = listener;
    }
    
    /**
     * onTouch(Cell) reports a touched cell; onTouch(int) reports -1 or 1 for the left or right
     * top-bar zone.
     */
    public interface OnCellTouchListener {
    	@SuppressWarnings("UnusedDeclaration")
		public void onTouch(Cell cell);
        @SuppressWarnings("UnusedDeclaration")
        public void onTouch(int direction);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
       
    	super.onDraw(canvas);
    	
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    	
     	paint.setTextSize(TITLE_TEXT_SIZE);
     	paint.setColor(Color.WHITE);
     	paint.setFakeBoldText(true);

      Paint backGround = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

      backGround.setTextSize(TITLE_TEXT_SIZE);
      backGround.setColor(0xff1e1e1e);

      //region Barra con el mes
      Rect tempRect = new Rect(0, 0, super.getWidth(), WEEK_TOP_MARGIN);
      canvas.drawRect(tempRect, backGround);

      // x is half the view width minus half the text width. The baseline sits half the text height
      // below the bar's center, which centers the title.
      int width = (int) paint.measureText(String.valueOf(title_text)) / 2;
      int height = (int) (-paint.ascent() + paint.descent()) / 2;
      canvas.drawText(title_text, (super.getWidth()/2) - width, tempRect.centerY() + height, paint);

      mFlechaIzq.draw(canvas);
      mFlechaDch.draw(canvas);
      //endregion

      //region Dibujar Celdas
      for (Cell[] row : mCells) {
    		for(Cell c: row){
    			if (c != null){
            c.draw(canvas);
          }
        }
    	}
      //endregion

     	if (mDecoration != null && mToday != null)
     	{
     		mDecoration.draw(canvas);
     	}
    }

    /**
     * The day form passes the appointment index and both text sizes to Cell; the header form shows
     * one weekday letter.
     */
    private class WhiteCell extends Cell{
    	public WhiteCell(int numberDay, int month, Rect area, int numberCitas, float textSize1, float textSize2){
    		super(numberDay, month, 0, area, numberCitas, textSize1, textSize2, RATIO_SIZE);
    		
    		mPaint.setColor(Color.WHITE);
    	}
    	
    	public WhiteCell(String headerWeek, Rect area, float textSize1){
    		super(headerWeek, area, textSize1);
    		mPaint.setColor(Color.WHITE);
    	}
    }
    
    /**
     * Used for a weekday with no appointment and for every weekend day, each drawn with its own
     * paint color.
     */
    private class GrayCell extends Cell{
    	public GrayCell(int numberDay, Rect area, float textSize1){
    		super(numberDay, -1, area, textSize1, RATIO_SIZE);
    		mPaint.setColor(0xff434343);
    	}
    }

}
