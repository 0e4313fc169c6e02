/*
 * Draws a row of digit columns, each a wheel of four stacked slots that slides downward toward a
 * target digit. setTargetNumbers picks a row count and a tick budget for every column, and the
 * ColumnScroller then calls onTick, which eases each column along its path, moves the slots
 * through scrollColumn and sets their size and alpha by position in updateColumnAppearance.
 * Geometry comes from the view size, read on the first layout and split into three rows. When
 * every column has finished, onTick stops the scroller and reports the end to the
 * OnScrollListener.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.freecall.callindia.R;

/**
 * a row of digits that scroll towards target numbers
 */
public class ScrollNumberView extends View 
        implements ColumnScroller.ScrollerListener {

    /**
     * Callbacks for the start of a scroll, sent by startScroll, and for its end, sent from onTick
     * once every column stops.
     */
    public interface OnScrollListener {
		public void onScrollStart();
        public void onScrollEnd();
    }

    class TextMeasure {
        public float width = 0;
        public float height = 0;
    }

    /**
     * State of one column: four slots whose offsets, text sizes, alphas and digits share an index,
     * plus the progress of the current scroll.
     */
    class Column {
        public float x = 0;
        /**
         * Top of each slot relative to the view top, in pixels; slots stay one row apart and cycle
         * from one row above the view down to its bottom.
         */
        public float []offsets = {0, 0, 0, 0};
        public int []textSizes = {0, 0, 0, 0};
        public int []alphas = {255, 255, 255, 255};
        public int []digits = {8, 9, 0, 1};
        public int targetTick = 0;
        public boolean finished = false;
        /**
         * Total distance in pixels of the current scroll, not a rate; onTick multiplies it by the
         * eased progress.
         */
        public float speed = 0;
        /**
         * Distance already applied by scrollColumn; it moves only when a step is applied, so
         * skipped small steps add up.
         */
        public float travelled = 0;
        /**
         * Digit the next slot wrapping to the top will show; starting at 7, it continues the
         * falling sequence above 8, so the column reads 7, 8, 9, 0, 1 top to bottom.
         */
        public int nextDigit = 7;
    }
    
    protected Context context;

    protected Column []columns;
    
    // the number of digits
    protected int digitCount;
    protected int horizontalPadding;
    protected int maxTextSize;
	protected int midTextSize;
	protected int minTextSize;
    protected int color;
	protected Paint paint;

    /**
     * Guards measureSize so the geometry is read on the first layout only; later size changes keep
     * the first rowHeight.
     */
    protected boolean sized = false;
	protected int viewHeight = 0;
    protected int viewWidth = 0;
    /**
     * A third of the view height; before the first layout it is 0, so every slot sits at offset 0.
     */
    protected float rowHeight = 0;
    protected float offsetRatio = 0.5f;
    protected float scaleMax = 1f;

    // animation for column scroller
    protected boolean scrolling = false;
    protected ColumnScroller scroller;

	protected OnScrollListener observer = null;
	
	public ScrollNumberView(Context c, AttributeSet attrs) {
		super(c, attrs);
        context = c;
        
        // The typed array is recycled once the attributes are read; digitCount fixes the size of
        // the columns array for the life of the view.
        TypedArray a = c.obtainStyledAttributes(attrs,
                R.styleable.ScrollNumberView);

        // The defaults are in pixels.
        horizontalPadding = 
            a.getDimensionPixelSize(R.styleable.ScrollNumberView_horizontalPadding,
                    120);
        maxTextSize = 
        	a.getDimensionPixelSize(R.styleable.ScrollNumberView_maxTextSize,
        			160);
       	midTextSize = 
       		a.getDimensionPixelSize(R.styleable.ScrollNumberView_midTextSize,
       				80);
       	minTextSize = 
       		a.getDimensionPixelSize(R.styleable.ScrollNumberView_minTextSize,
       				40);
        digitCount = 
            a.getInteger(R.styleable.ScrollNumberView_digitCount,
                    3);
        a.recycle();

        initColumns();
	}

	public void setOnScrollListener(OnScrollListener listener)
	{
		this.observer = listener;
	}

    /**
     * Snaps every column back to its start digits; a running scroll is not stopped.
     */
    public void reset() 
    {
        resetColumns();
    }
    
    protected void initColumns()
    {
        columns = new Column[digitCount];
        for (int i = 0; i < digitCount; i ++) {
            columns[i] = new Column();
        }
        color = Color.WHITE;
		scroller = new ColumnScroller();
		scroller.setListener(this);

        paint = new Paint();
        paint.setColor(color);
    }
    
    protected void measureSize()
    {
        viewHeight = getHeight();
        viewWidth = getWidth();
        rowHeight = viewHeight / 3f;
        
        resetColumns();
    }
    
    protected void resetColumns()
    {
        for (int i = 0; i < digitCount; i ++) {
            Column column = columns[i];
            // Slots start one row apart from one row above the view; slot 2 at offset rowHeight is
            // the centre row, so each column starts with 0 in the middle, 9 above and 1 below.
            column.offsets[0] = 0 - rowHeight;
            column.offsets[1] = 0;
            column.offsets[2] = rowHeight;
            column.offsets[3] = 0 + rowHeight * 2;

            // updateColumnAppearance at the end recomputes these alphas from the offsets.
            column.alphas[0] = 127;
            column.alphas[1] = 127;
            column.alphas[2] = 255;
            column.alphas[3] = 127;

            column.digits[0] = 8;
            column.digits[1] = 9;
            column.digits[2] = 0;  // real digit
            column.digits[3] = 1;

            column.nextDigit = 7;
        }

        layoutColumns();
        updateColumnAppearance();
    }

    // return index of the digit which is around the view center 
    protected int findStopIndex(Column column)
    {
        // The centre band runs from rowHeight/2 to 1.5 rowHeight; with rowHeight 100 a slot at
        // offset 100 is found and one at 160 is not. -1 is returned when no slot lies in the band.
        float leftBound = rowHeight / 2;
        float rightBound = rowHeight + rowHeight / 2;

        for (int j = 0; j < column.offsets.length; j ++) {
            if (column.offsets[j] >= leftBound && column.offsets[j] <= rightBound) {
                return j;
            }
        }

        return -1;
    }
    
    protected void layoutColumns()
    {
        // x is each column's centre: a single column goes to the middle, otherwise the outer ones
        // sit horizontalPadding from each edge and the rest split the span evenly. Width 1080,
        // padding 120 and three digits give a gap of 420 and x at 120, 540 and 960.
        if (digitCount == 1) {
            columns[0].x = viewWidth / 2f;
        }
        else if (digitCount >= 2) {
            columns[0].x = horizontalPadding;
            columns[digitCount - 1].x = viewWidth - horizontalPadding;
            float horizontalGap = (viewWidth - 2 * horizontalPadding) / (digitCount - 1f);
            for (int i = 1; i < digitCount - 1; i ++) {
                columns[i].x = horizontalPadding + i * horizontalGap;
            }
        }
    }

    protected void startScroll()
    {
        // Repeated calls while scrolling are ignored, so the observer hears one onScrollStart per
        // scroll.
        if (scrolling)
            return;

        scroller.start();
        scrolling = true;
        if (observer != null)
			observer.onScrollStart();
    }

    protected void stopScroll()
    {
        if (!scrolling)
            return;

        scroller.stop();
        scrolling = false;
    }

    protected boolean allColumnsFinished()
    {
        // True only when every column has finished; with no columns it is true.
        boolean f = true;
        for (int i = 0; i < digitCount; i ++) {
            f = f && columns[i].finished;
        }
        return f;
    }
    
    protected TextMeasure measureDigit(int columnIndex, int rowIndex)
    {
        TextMeasure result = new TextMeasure();
        Column column = columns[columnIndex];

        paint.setTextSize(column.textSizes[rowIndex]);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Height is the ascent rounded up, the part of a digit above the baseline, which onDraw
        // uses to centre the glyph.
        result.height = (int)Math.ceil(0 - metrics.ascent);
        result.width = paint.measureText("" + column.digits[rowIndex]);

        return result;
    }

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!sized) {
            measureSize();
            sized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < digitCount; i ++) {
            Column column = columns[i];
            for (int j = 0; j < 4; j ++) {
                TextMeasure measure = measureDigit(i, j);
                // x is the column centre minus half the text width.
                float x = column.x - (measure.width / 2f);
                // The baseline centres the glyph's ascent in its row: with rowHeight 100 and
                // ascent 60, a slot at offset 100 draws at y 180, so the glyph spans 120 to 180
                // around the row's middle at 150.
                float y = column.offsets[j] + (rowHeight + measure.height) / 2f;

                paint.setAlpha(column.alphas[j]);
                paint.setTextSize(column.textSizes[j]);
                canvas.drawText("" + column.digits[j], x, y, paint);
            }
        }
	}

    // set target numbers which would be animated by scrolling
    // the number of targets must equal to digitCount
    public boolean setTargetNumbers(int []digits)
    {
        // A wrong count or a running scroll returns false and leaves every column unchanged.
        if (digits.length != digitCount)
            return false;

        if (scrolling)
            return false;

        for (int i = 0; i < digitCount; i ++) {
            int index = findStopIndex(columns[i]);
            // The digit now in the centre band is where the count starts.
            int currentDigit = columns[i].digits[index];
            // Each row of travel lowers the centre digit by one, so the rows needed are current
            // minus target modulo 10: current 0 and target 3 give (10 - 3) % 10 = 7 rows, showing
            // 9, 8 and so on down to 3. For digits 0 to 9 the left side lies between 1 and 19, so
            // the result is never negative.
            int delta = (10 - (digits[i] - currentDigit)) % 10;
            // Fifty extra rows add five full turns, so a column spins even when its digit does not
            // change.
            delta += 5 * 10;
            // The tick budget is 100 per row plus a random 0 to 999 so columns stop at different
            // times; 57 rows take 5700 to 6699 ticks over a distance of 57 rows.
            startColumn(i, 100 * delta + (int)(Math.random() * 1000), delta * rowHeight);
        }

        return true;
    }

    protected void startColumn(int columnIndex, int targetTick, float targetDistance)
    {
        Column column = columns[columnIndex];
        column.targetTick = targetTick;
        column.speed = targetDistance;
        column.travelled = 0;
        // Clearing finished hands the column back to onTick.
        column.finished = false;
    }

    // scroll offsets and update digits
    protected void scrollColumn(int columnIndex, float amount) {
        Column column = columns[columnIndex];

        for (int i = 0; i < 4; i ++) {
            // Slots move down by amount; one reaching the view bottom goes back four rows to above
            // the top and takes nextDigit. With rowHeight 100 and height 300, a slot at 250 moved
            // by 60 reaches 310 and wraps to -90.
            float next = column.offsets[i] + amount;
            if (next < viewHeight)
                column.offsets[i] = next;
            else {
                column.offsets[i] = next - viewHeight - rowHeight;
                column.digits[i] = column.nextDigit;
                // After 0 the next digit is 9, so digits enter at the top in falling order and the
                // centre reads one lower per row.
                column.nextDigit -= 1;
                if (column.nextDigit == -1)
                    column.nextDigit = 9;
            }
        }
    }
    
    protected void updateColumnAppearance() 
    {
    	for (int i = 0; i < digitCount; i ++) {
            Column column = columns[i];
            
    		for (int j = 0; j < 4; j ++) {
                float t, d;
                float distance = column.offsets[j];
                float step = rowHeight;

    			// Size and alpha rise toward offset rowHeight and fall after it, linearly per
    			// band: below 0 min to mid and 85 to 127, up to one row mid to max and 127 to 255,
    			// up to two rows max to mid and 255 to 127, then mid to min and 127 to 85. With
    			// sizes 40, 80, 160 and rowHeight 100, offset 150 gives size 120 and alpha 191;
    			// slots past the view height keep their old values.
    			if (distance < 0) {
                    t = (distance + step) / step;
                    d = t * (midTextSize - minTextSize);
    				column.textSizes[j] = minTextSize + (int)d;
                    column.alphas[j] = 85 + (int)(42 * t);
    			}
    			else if (distance < step) {
                    t = distance / step;
    				d = t * (maxTextSize - midTextSize);
    				column.textSizes[j] = midTextSize + (int)d;
                    column.alphas[j] = 127 + (int)(128 * t);
    			}
    			else if (distance < 2 * step) {
                    t = (distance - step) / step;
                    d = t * (maxTextSize - midTextSize);
    				column.textSizes[j] = maxTextSize - (int)d;
                    column.alphas[j] = 255 - (int)(128 * t);
                }
    			else if (distance <= viewHeight) {
                    t = (distance - 2 * step) / step;
                    d = t * (midTextSize - minTextSize);
    				column.textSizes[j] = midTextSize - (int)d;
                    column.alphas[j] = 127 -  (int)(42 * t);
    			}
    		}
    	}
    }

    protected float easeProgress(float progress)
    {
        return easeCurve(progress, 2.0);
    }

    // ease-in-out curve over progress 0..1
    private float easeCurve(float t, double factor)
    {
        // The first half follows 0.5 times (2t) to the factor and the second half mirrors it,
        // giving 0.125 at t 0.25, 0.5 at 0.5 and 0.875 at 0.75, so motion starts and ends slowly.
        float ratio = t * 2;
        if (ratio < 1)
            return (float)(0.5 * Math.pow(ratio, factor));
        else
            return (float)(1 - 0.5 * Math.abs(Math.pow(2 - ratio, factor)));
    }

    // called by scroller
    @Override
    public void onTick(int tick) {
        boolean updated = false;

        for (int i = 0; i < digitCount; i ++) {
            Column column = columns[i];
            if (!column.finished) {
                // A column marks itself finished on reaching its target tick but still takes this
                // tick's step below.
                if (tick >= column.targetTick)
                    column.finished = true;
                // speed curve
                float progress = Math.min(tick * 1.0f / column.targetTick, 1);
                // Progress is capped at 1, so the eased position never passes the column's full
                // distance.
                float rate = easeProgress(progress);
                float targetPosition = rate * column.speed;
                float amount = targetPosition - column.travelled;

                // Steps of 2 pixels or less are skipped without advancing travelled, so they add
                // up into a later step; a redraw is requested only when some column moved.
                if (amount > 2) {
                    scrollColumn(i, amount);
                    column.travelled = targetPosition;
                    updated = true;
                }
            }
        }

        // appearance
        updateColumnAppearance();

        // animation finished
        if (allColumnsFinished()) {
            // Ending here clears scrolling and stops the scroller, so a later setTargetNumbers is
            // accepted.
            scrolling = false;
            scroller.stop();
            if (observer != null)
                observer.onScrollEnd();
        }

        // request redraw
        if (updated)
            invalidate();
    }

}
