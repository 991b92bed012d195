/*
 * An EditText for fixed-length code entry that hides its own text and draws a row of rounded
 * boxes, one character each, with an empty slot halfway that holds a short dash. Styled attributes
 * set box size, spacing, border width and length, and a LengthFilter enforces the length. onDraw
 * lets the base class draw with transparent text, then draws the boxes, highlights the next free
 * box and centres each character in its box. onTextChanged tells the listener whether the field is
 * full and hides the keyboard when it is. The caret is held at the end and the text context menu
 * does nothing.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sydedex.api.R;
import com.sydedex.api.ad.interfaces.ITextFinishListener;

public class CodeEditText extends EditText {

    private int strokeWidth;
    private int strokeHeight;
    private int strokePadding;
    private int borderWidth;

    private RectF strokeRect = new RectF();
    private Rect textBounds = new Rect();

    private int middleIndex;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint textPaint;
    private int textColor;

    private int maxLength;

    private ITextFinishListener finishListener;

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CodeEditText);
        // getDimension returns defaults unscaled, so they are raw pixels: 50×50 boxes, a 5 px gap,
        // a 2 px border and 10 characters.
        strokeWidth = (int) a.getDimension(R.styleable.CodeEditText_strokeWidth, 50);
        strokeHeight = (int) a.getDimension(R.styleable.CodeEditText_strokeHeight, 50);
        strokePadding = (int) a.getDimension(R.styleable.CodeEditText_strokePadding, 5);
        borderWidth = (int) a.getDimension(R.styleable.CodeEditText_borderWidth, 2);
        maxLength = a.getInteger(R.styleable.CodeEditText_strokeLength, 10);
        a.recycle();
        // With the default 10, middleIndex is 5: boxes 0–4 sit left of the empty slot and 5–9
        // right of it; for 7 it is 3.
        middleIndex = maxLength / 2; //找到中间的索引

        // A negative length clears all filters instead.
        setMaxLength(maxLength);
        setLongClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        setCursorVisible(false); //隐藏光标

        strokePaint.setStrokeWidth(borderWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);

        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.GRAY);

        textPaint = getPaint();
        // Padding equal to the border width keeps the half of each box stroke that lies outside
        // its rectangle inside the view.
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    /**
     * 禁用文本选择框
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Any collapsed caret jumps to the end, so typing can only append or delete from the end.
        if (selStart == selEnd) {
            setSelection(getText().length());
        }
    }

    /**
     * 去掉文本选择框
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning false for every id means cut, copy and paste are never performed.
        return false;
    }

    private void setMaxLength(int maxLength) {
        if (maxLength >= 0) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        } else {
            setFilters(new InputFilter[]{});
        }
    }

    //重写Measure
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The height is at least one box plus a border on top and bottom.
        int thisHeight = strokeHeight + borderWidth * 2;

        if (height < thisHeight) {
            height = thisHeight;
        }

        // maxLength + 1 slots include the empty middle one; with defaults, (50 + 2) × 11 + 5 × 10
        // + 2 × 2 = 626 px.
        int thisWidth = (strokeWidth + borderWidth) * (maxLength + 1) + strokePadding * maxLength + borderWidth * 2;

        if (width < thisWidth) {
            width = thisWidth;
        }

        //下边传入你要的宽高
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    /**
     * 重写Draw方法
     * 1.绘制背景stroke
     * 2.绘制当前输入框
     * 3.绘制中间stroke上的横线
     * 4.绘制文字
     */
    @Override
    protected void onDraw(Canvas canvas) {
        textColor = getCurrentTextColor();
        //隐藏原本EditText的文字，切换为自定义Stroke内的文字
        setTextColor(Color.TRANSPARENT);

        //首先绘制EditText背景
        super.onDraw(canvas);
        //然后绘制边框和文字
        setTextColor(textColor);
        drawStrokes(canvas);
        drawCharacters(canvas);
    }

    //绘制Stroke
    private void drawStrokes(Canvas canvas) {
        //1.绘制背景stroke
        strokePaint.setColor(Color.GRAY);
        strokeRect.left = getPaddingLeft();
        // With padding 2, view height 54 and box height 50, top = 1 + 27 − 25 = 3, centring the
        // box.
        strokeRect.top = getPaddingTop() / 2 + canvas.getHeight() / 2 - strokeHeight / 2;
        strokeRect.right = strokeRect.left + strokeWidth;
        strokeRect.bottom = strokeRect.top + strokeHeight;

        int saveCount = canvas.getSaveCount();
        canvas.save();
        // Each pass draws at the current origin, then saves and translates again, so the shifts
        // add up.
        for (int i = 0; i < maxLength; i++) {
            canvas.drawRoundRect(strokeRect, 5, 5, strokePaint);
            float translateX = strokeRect.right + strokePadding;
            // The step leaving box middleIndex − 1 is doubled, which leaves one empty slot for the
            // dash.
            if (i == middleIndex - 1) {
                translateX *= 2;
            }
            canvas.save();
            canvas.translate(translateX, 0);
        }
        // One restoreToCount unwinds every nested save from the loop.
        canvas.restoreToCount(saveCount);

        //绘制当前可以输入的背景stroke
        // For example, 3 characters highlight box 3. When the field is full, no box is
        // highlighted.
        final int currentInputIndex = getEditableText().length(); //当前可以输入的index，也即 字符串的长度
        if (currentInputIndex < maxLength) {
            strokePaint.setColor(Color.parseColor("#0062DC"));
            // With defaults, each slot is 57 px; at index 6, left = 2 + 57 × 6 = 344, plus 57 for
            // the middle slot, giving 401.
            strokeRect.left = getPaddingLeft() + (strokeWidth + borderWidth) * currentInputIndex + strokePadding * currentInputIndex;
            //如果当前的输入超越了中间，则需要补偿中间Stroke的位置。
            if (currentInputIndex >= middleIndex) {
                strokeRect.left += strokeWidth + borderWidth + strokePadding;
            }
            strokeRect.right = strokeRect.left + strokeWidth;
            canvas.drawRoundRect(strokeRect, 5, 5, strokePaint);
        }

        //2.绘制中间stroke上的横线
        // At the boxes' vertical centre, however tall the view is.
        canvas.drawLine(getPaddingLeft() + (strokeWidth + borderWidth) * middleIndex + strokePadding * middleIndex + strokeWidth / 4,
                strokeRect.top + strokeHeight / 2,
                getPaddingLeft() + (strokeWidth + borderWidth) * middleIndex + strokePadding * middleIndex + strokeWidth / 4 + strokeWidth / 2,
                strokeRect.top + strokeHeight / 2,
                borderPaint);
    }

    /**
     * 绘制文字
     */
    private void drawCharacters(Canvas canvas) {
        int saveCount = canvas.getSaveCount();
        final int length = getEditableText().length();
        //rect存储的矩形信息转化为整数Rect
        strokeRect.round(textBounds);

        for (int i = 0; i < length; i++) {
            final String character = String.valueOf(getEditableText().charAt(i));
            textPaint.setColor(textColor);
            textPaint.getTextBounds(character, 0, 1, textBounds);
            // This is the centre of box i minus the glyph's centerX; for i = 0 with defaults, that
            // is 2 + 25 − centerX.
            final int startX = getPaddingLeft() + strokeWidth / 2
                    + (strokeWidth + strokePadding + borderWidth) * i
                    - textBounds.centerX();
            // Each glyph is centred in its box by subtracting its bounds' centerX. Characters from
            // middleIndex on shift one slot right.
            if (i < middleIndex) {
                // The baseline is half the glyph height below the view's centre, so the glyph sits
                // roughly centred vertically.
                canvas.drawText(character, startX, getPaddingTop() + canvas.getHeight() / 2 + textBounds.height() / 2, textPaint);
            } else {
                //中间之后的文字需跳过中间的间隔
                canvas.drawText(character, startX + (strokeWidth + strokePadding + borderWidth), getPaddingTop() + canvas.getHeight() / 2 + textBounds.height() / 2, textPaint);
            }
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * 文本变化监听事件
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        final Editable editable = getEditableText();
        // Filling the last box hides the keyboard and then passes the text and length to the
        // listener; any other change reports onTextNotFull.
        if (editable.length() == maxLength) {
            hideKeyboard();
            if (finishListener != null) {
                finishListener.onTextFinish(editable.toString(), maxLength);
            }
        } else {
            if (finishListener != null) {
                finishListener.onTextNotFull();
            }
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case nothing is hidden.
        if (imm != null) {
            // A keyboard the user forced open stays shown.
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 设置监听
     */
    public void setOnTextFinishListener(ITextFinishListener listener) {
        this.finishListener = listener;
    }
}
