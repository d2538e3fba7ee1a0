/*
 * Dialog that sweeps a discrete seek bar across its range, plots one reading per position on a
 * line chart, and lets the user pick among positions whose reading beat a threshold. Pressing the
 * auto button clears earlier results and posts a start message that moves the bar to its minimum.
 * Each later setCurrentAd call records a point at the current position and posts a next message
 * that advances one step, until the next step would pass the maximum. The Builder holds texts,
 * colors, the header image and a listener, which init applies once onCreate runs, and m_bSearching
 * decides whether incoming readings are used.
 */
package com.fenverio.endoscope.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverio.endoscope.R;
import com.fenverio.endoscope.bean.RankedItem;
import com.fenverio.endoscope.widget.MultipleTextView.MultipleTextView;
import com.fenverio.endoscope.widget.ToastListView.ToastDialog;
import com.fenverio.endoscope.widget.ToastListView.TriangleTextView;
import com.fenverio.utils.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class PlaceSearchDialog extends AppCompatDialog implements View.OnClickListener {
    private Builder builder;
    private String TAG = "PlaceSearchDialog";
    /**
     * Message codes for searchHandler: START moves the bar to its minimum, and NEXT advances one
     * step or ends the scan.
     */
    private static int MSG_AUTO_SEARCH_NEXT = 0x2001;
	private static int MSG_AUTO_SEARCH_START = 0x2002;
    private ImageView headerImageIV;
    private AppCompatTextView okTV;
    private AppCompatTextView autoTV;
    private View m_ivBtnSub;
    private View m_ivBtnAdd;
    private MultipleTextView m_tvFreq;
    private LineChartView m_lineChart;
    private TextView m_tvCurrentFreq;
    private TriangleTextView m_btnDialog;
    private DiscreteSeekBar m_freqSeekBar;
    private ToastDialog choiceDialog;

	private boolean isBiss;
    private Context m_context;
    private boolean m_bSearching;
	/**
	 * Points whose reading was above m_validMinAdValue, kept in arrival order until they are
	 * sorted and handed to choiceDialog.
	 */
	private List<RankedItem> m_choiceDatas;
	/**
	 * Count shown on m_btnDialog; it is capped at 10 even when m_choiceDatas holds more entries.
	 */
	private int m_validFreqCount = 0;
	/**
	 * Threshold a reading must exceed to count as valid; with -1, any reading of 0 or more
	 * qualifies.
	 */
	public int m_validMinAdValue = -1;
    /**
     * Given to choiceDialog; when it runs, param1 becomes the new seek bar position and the chart
     * is hidden.
     */
    ResultCallback m_ListPointListener = new ResultCallback() {
        @Override
        public Object process(Object data, int param1, int param2, int param3) {
            m_freqSeekBar.setProgress(param1);
            m_lineChart.setVisibility(View.GONE);
            return null;
        }
    };

    public PlaceSearchDialog(@NonNull Context context, Builder builder) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);

        setContentView(R.layout.place_search_dialog);
        this.builder = builder;
        this.m_context = context;
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // Dialog width is four fifths of the display width; for example, a 1080-pixel display
        // gives 864.
        layoutParams.width = (display.getWidth() * 4) / 5;
        this.getWindow().setAttributes(layoutParams);
    }


    /**
     * Finds the views, wires the listeners and applies the Builder settings. It is called from
     * onCreate and must run before generateData, which reads the seek bar limits and the chart
     * view.
     */
    public void init() {
		m_choiceDatas = new ArrayList<>();
        autoTV = (AppCompatTextView) findViewById(R.id.place_search_dialog_auto);
        okTV = (AppCompatTextView) findViewById(R.id.place_search_dialog_ok);
        headerImageIV = (ImageView) findViewById(R.id.place_search_dialog_header_image_IV);

        okTV.setOnClickListener(this);
        autoTV.setOnClickListener(this);
        m_lineChart = (LineChartView) findViewById(R.id.chart);
        m_tvCurrentFreq = (TextView) findViewById(R.id.tv_currentFreq);
        m_btnDialog = (TriangleTextView) findViewById(R.id.btn_dialog);
        m_btnDialog.setOnClickListener(this);
        m_tvFreq = (MultipleTextView) findViewById(R.id.tv_freq);
		choiceDialog = new ToastDialog(m_context, m_ListPointListener );
        m_freqSeekBar = (DiscreteSeekBar) findViewById(R.id.seekbar_progress);
        // -1 is the Builder default and means no start position was given.
        if (builder.defaultProgress != -1) {
            m_freqSeekBar.setProgress(builder.defaultProgress);
            // The label shows "5." followed by the progress modulo 5000; for example, progress
            // 5180 gives 5180 % 5000 = 180 and the text "5.180".
            m_tvFreq.setContentText("5." + builder.defaultProgress % 5000);
        }

        m_freqSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                m_tvFreq.setContentText("5." + value % 5000);
                // The caller's listener, if any, sees every change, including those made by the
                // scan, the step buttons and chart taps.
                if (builder.outSideOnProgressChangeListener != null)
                    builder.outSideOnProgressChangeListener.onProgressChanged(seekBar, value, fromUser);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        m_ivBtnSub = findViewById(R.id.iv_btn_sub);
        m_ivBtnSub.setClickable(true);
        m_ivBtnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one seek bar step down; the add button below moves one step up.
                m_freqSeekBar.setProgress(m_freqSeekBar.getProgress() - m_freqSeekBar.getStep());
            }
        });

        m_ivBtnAdd = findViewById(R.id.iv_btn_add);
        m_ivBtnAdd.setClickable(true);
        m_ivBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_freqSeekBar.setProgress(m_freqSeekBar.getProgress() + m_freqSeekBar.getStep());
            }
        });

        // Runs last, so every view it writes to has already been found.
        buildDialog();
     }

    private void buildDialog() {

        // Empty or null texts fall back to the confirm and auto string resources; a color of 0
        // falls back to the red color resource, since the colors are resource ids passed to
        // ContextCompat.getColor.
        okTV.setText(!TextUtils.isEmpty(builder.positiveText) ? builder.positiveText : m_context.getResources().getString(R.string.confirm));
        autoTV.setText(!TextUtils.isEmpty(builder.negativeText) ? builder.negativeText : m_context.getResources().getString(R.string.auto));
        okTV.setTextColor(builder.positiveTextColor != 0 ? ContextCompat.getColor(m_context, builder.positiveTextColor) : ContextCompat.getColor(m_context, R.color.mt_red));

        autoTV.setTextColor(builder.negativeTextColor != 0 ? ContextCompat.getColor(m_context, builder.negativeTextColor) : ContextCompat.getColor(m_context, R.color.mt_red));

        if (builder.headerImageResource != 0) {
            headerImageIV.setImageResource(builder.headerImageResource);
        } else {
            headerImageIV.setImageResource(R.drawable.place_picker_dialog);
        }

    }

    private void ok(){
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        generateData();
    }

    public void setVaildMinAd(int minAd)
    {
    	m_validMinAdValue = minAd;
    }
    
    /**
     * The badge stops at 10, but the point is still added; with 14 valid readings the badge reads
     * 10 and the list holds 14 until the later sort and trim.
     */
    private void addValidFreqPoint(RankedItem point)
	{
		if(m_validFreqCount < 10)
		{
			m_validFreqCount++;
			m_btnDialog.setText(m_validFreqCount +"");
		}
		m_choiceDatas.add(point);
	}
	
	private void clearValidFreqPoint()
	{
		m_validFreqCount = 0;
		m_choiceDatas.clear();
		m_btnDialog.setText("0");
	}

    public float m_maxPointValue = 0;
    /**
     * Appends a reading to the single chart line and refits the visible window around all readings
     * so far.
     */
    private void addDataPoint(RankedItem pt) {

        if(pt.priority > m_maxPointValue)
        {
            m_maxPointValue = pt.priority;
        }

        for (int i = 0; i < 1; ++i) {
            Line line = m_lineChart.getLineChartData().getLines().get(0);
            List<PointValue> values = line.getValues();

            int valCount = values.size();
            values.add(new PointValue(pt.order, pt.priority));
        }

        Viewport v = m_lineChart.getCurrentViewport();
        Viewport max =m_lineChart.getMaximumViewport();
        // The window spans the seek bar minimum to its maximum plus 10 horizontally, and 0 to the
        // highest reading plus 30 vertically; for example, a peak of 70 gives a top of 100.
        // m_maxPointValue is kept across scans, so the top never shrinks.
        v.set(m_freqSeekBar.getMin(), m_maxPointValue+30f, m_freqSeekBar.getMax() + 10, 0);
        max.set(m_freqSeekBar.getMin(), m_maxPointValue+30f, m_freqSeekBar.getMax() + 10 , 0);
        m_lineChart.setMaximumViewport(max);
        m_lineChart.setCurrentViewport(v);
    }

	/**
	 * Entry point for each new reading during a scan; posting to searchHandler keeps chart and
	 * seek bar updates on the handler's looper, in order with the scan messages.
	 */
	public void setCurrentAd(final int yValue){
		searchHandler.post(new Runnable() {
			@Override
			public void run() {
				// Readings that arrive before auto is pressed, or after the scan has stopped, are
				// dropped here.
				if(!m_bSearching)
				{
					return;
				}
				RankedItem pt = new RankedItem(m_freqSeekBar.getProgress(), yValue);
				addDataPoint(pt);
				// The comparison is strict, so a reading equal to the threshold is plotted but not
				// offered as a choice.
				if(yValue > m_validMinAdValue)
				{
					addValidFreqPoint(pt);
				}
				// Each accepted reading triggers the next step, so the scan advances only as fast
				// as readings arrive.
				searchHandler.sendEmptyMessage(MSG_AUTO_SEARCH_NEXT);
				isBiss = false;
			}
		});
	}

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the dialog.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PlaceSearchDialog.MSG_AUTO_SEARCH_START) {
                m_freqSeekBar.setProgress(m_freqSeekBar.getMin(), true);
                // Shown as progress divided by 1000 in GHz. For example, 5180 shows "5.18 GHz".
                m_tvCurrentFreq.setText((m_freqSeekBar.getProgress() / 1000f )+" GHz");
            }
            else if (msg.what == PlaceSearchDialog.MSG_AUTO_SEARCH_NEXT) {
                int progress = m_freqSeekBar.getProgress();
                // Stops when one more step would pass the maximum; for example, with max 5825,
                // step 20 and progress 5820, 5840 > 5825 ends the scan at 5820.
                if(progress + m_freqSeekBar.getStep() > m_freqSeekBar.getMax())
                {
                    stopSearch();
                    m_tvCurrentFreq.setText("");

					// Sorted in RankedItem's natural order, then trimmed to the first
					// m_validFreqCount entries, so at most ten choices are shown.
					Collections.sort(m_choiceDatas);
					m_choiceDatas = m_choiceDatas.subList(0, m_validFreqCount);
					choiceDialog.show();
					choiceDialog.setData(m_choiceDatas);
                    return;
                }
                m_freqSeekBar.setProgress(progress + m_freqSeekBar.getStep(), true);
                m_tvCurrentFreq.setText((m_freqSeekBar.getProgress() / 1000f )+" GHz");
			}
        }
    };

	private Axis axisX;
	private Axis axisY;

	private boolean hasAxes = true;
	private boolean hasAxesNames = false;

	private Viewport initViewPort(float left, float right)
	{
		Viewport v = new Viewport(m_lineChart.getMaximumViewport());
		v.top = 100;
		v.bottom = 0;
		v.left = left;
		v.right = right;
		return v;
	}

    /**
     * Builds the chart model once, with one empty line that addDataPoint later fills and the touch
     * listener reads.
     */
    private void generateData() {

		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 1; ++i) {

			List<PointValue> values = new ArrayList<PointValue>();
			Line line = new Line(values);
			line.setColor(lecho.lib.hellocharts.util.ChartUtils.COLORS[i]);
			line.setShape(ValueShape.CIRCLE);
			line.setCubic(false);
			line.setFilled(false);
			line.setStrokeWidth(1);
			line.setPointRadius(2);
			line.setColor(Color.parseColor("#a40707"));
			line.setHasLabels(true);
			line.setHasLabelsOnlyForSelected(true);
			line.setHasLines(true);
			line.setHasPoints(true);


			lines.add(line);
		}

		LineChartData data = new LineChartData(lines);

		if (hasAxes) {
			axisX = new Axis();
			axisY = new Axis().setHasLines(true);

			List<AxisValue> axisXValues =new ArrayList<>();
			// Places X labels every 120 units from the seek bar minimum while below the maximum
			// plus 20; for example, min 5000 and max 5800 give 5000, 5120 and so on up to 5720.
			for(int i = m_freqSeekBar.getMin(); i < m_freqSeekBar.getMax() + 20; i+=120)
			{
				axisXValues.add(new AxisValue(i));
			}

			axisY.setTextColor(Color.parseColor("#dfdddd"));
			axisX.setTextColor(Color.parseColor("#dfdddd"));
			axisX.setValues(axisXValues);

			if (hasAxesNames) {
				axisX.setName("Axis X");
				axisY.setName("Axis Y");
			}

			data.setAxisXBottom(axisX);
			data.setAxisYLeft(axisY);
		} else {
			data.setAxisXBottom(null);
			data.setAxisYLeft(null);
		}

		data.setBaseValue(Float.NEGATIVE_INFINITY);

		 m_lineChart.setLineChartData(data);
		 m_lineChart.setZoomType(ZoomType.HORIZONTAL);
		 m_lineChart.setValueSelectionEnabled(false);
		 // Tapping a plotted point moves the seek bar to that point's x value, which is the
		 // position it was read at.
		 m_lineChart.setOnValueTouchListener(new lecho.lib.hellocharts.listener.LineChartOnValueSelectListener() {
			@Override
			public void onValueSelected(int lineIndex,int pointIndex,PointValue value) {
				Line line = m_lineChart.getLineChartData().getLines().get(0);
				List<PointValue> values = line.getValues();
				float freq = values.get(pointIndex).getX();
				m_freqSeekBar.setProgress((int)freq);
			}
			@Override
			public void onValueDeselected() {

			}
			});
			m_lineChart.setInteractive(true);
	}

    @Override
    protected void onStart() {
        // Clearing the flag on start means readings are ignored until auto is pressed.
        this.m_bSearching = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Removing pending messages halts the sweep; Runnables already posted by setCurrentAd
        // still run, but they return early because the flag is cleared.
        stopSearch();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.place_search_dialog_ok) {
            ok();
        } else if (v.getId() == R.id.place_search_dialog_auto) {
			// Starting a scan discards both the valid choices and every plotted point from the
			// previous scan.
			clearValidFreqPoint();
			Line line = m_lineChart.getLineChartData().getLines().get(0);
			List<PointValue> values = line.getValues();
			values.clear();

			m_lineChart.setVisibility(View.VISIBLE);
			searchHandler.sendEmptyMessage(MSG_AUTO_SEARCH_START);
			// From here on, setCurrentAd readings are accepted and advance the sweep.
			this.m_bSearching = true;
        } else if (v.getId() == R.id.btn_dialog) {
			// Uses the same sort and trim as the end of a scan, so the user can open the choices
			// at any time.
			Collections.sort(m_choiceDatas);
			m_choiceDatas = m_choiceDatas.subList(0, m_validFreqCount);
			choiceDialog.show();
			choiceDialog.setData(m_choiceDatas);
		}

    }

    /**
     * Shared by the end of a scan and onStop; after this, pending steps are gone and new readings
     * are ignored.
     */
    private void stopSearch() {
        searchHandler.removeMessages(MSG_AUTO_SEARCH_START);
        searchHandler.removeMessages(MSG_AUTO_SEARCH_NEXT);
        this.m_bSearching = false;
    }

    /**
     * Collects optional settings before the dialog exists; zero colors and a zero image mean
     * defaults in buildDialog, and a progress of -1 means no start position.
     */
    public static class Builder {
        private Context m_context;
        private int defaultProgress = -1;
        private String positiveText;
        private String negativeText;
        private String hintText;
        private int positiveTextColor;
        private int negativeTextColor;
        private int hintTextColor;
        private int headerImageResource;
        private DiscreteSeekBar.OnProgressChangeListener outSideOnProgressChangeListener;

        public Builder(Context context) {
            this.m_context = context;
        }

        public Builder setProgress(int progress) {
            this.defaultProgress = progress;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setHintText(String text) {
            this.hintText = text;
            return this;
        }

        public Builder setPositiveTextColor(int color) {
            this.positiveTextColor = color;
            return this;
        }

        public Builder setNegativeTextColor(int color) {
            this.negativeTextColor = color;
            return this;
        }

        public Builder setHintTextColor(int color) {
            this.hintTextColor = color;
            return this;
        }

        public Builder setHeaderImage(int headerImageResource) {
            this.headerImageResource = headerImageResource;
            return this;
        }

        public Builder setOnProgressChangeListener(DiscreteSeekBar.OnProgressChangeListener onProgressChangeListener) {
            this.outSideOnProgressChangeListener = onProgressChangeListener;
            return this;
        }

        /**
         * The dialog keeps this Builder and reads it in init, so setter calls made after build
         * still take effect until the dialog's onCreate runs.
         */
        public PlaceSearchDialog build() {
            return new PlaceSearchDialog(m_context, this);
        }
    }
}
