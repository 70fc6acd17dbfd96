package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.view.ClassView;

import java.time.LocalTime;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.controlsfx.dialog.Dialogs;

/**
 * Keeps the end time equal to the start time plus the course length and rest time, and undoes any
 * start change that would push the end past midnight.
 */
class StartTimeListener1 implements ChangeListener{
	
	private ClassView classView;
	private  NumberTextField classTime ;
	private  NumberTextField restTime ;
	private  TimeField endTime ;
	private TimeField startTime;
	private int showCount = 0;
	private boolean reverting = false;
	
	public StartTimeListener1(ClassView classView,NumberTextField classTime, NumberTextField restTime,TimeField startTime,TimeField endTime){
		this.classView = classView;
		this.classTime = classTime;
		this.restTime = restTime;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public void changed(ObservableValue observable, Object oldValue,
			Object newValue) {
		if(classView != null&& null != endTime.getValue()){
			// End is the new start plus courseMinute × classTime + restTime minutes; e.g. 45 × 2 +
			// 10 = 100, so 09:00 gives 10:40. While either field is empty the end is left as it
			// is; other non-numeric text throws NumberFormatException.
			if(classTime.getText() == null || classTime.getText().isEmpty()
					|| restTime.getText() == null || restTime.getText().isEmpty()){
				return;
			}
			LocalTime endTime = ((LocalTime)newValue).plusMinutes(classView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText()));
			// LocalTime wraps at midnight, so an end earlier than the start means the span ran
			// into the next day. The start is then reverted once; if the old start wraps too, the
			// revert is kept and the end stays as it is.
			if(endTime.isBefore((LocalTime)newValue)){
				if(reverting){
					return;
				}
				reverting = true;
				try{
					startTime.setValue((LocalTime)oldValue);
				}finally{
					reverting = false;
				}
				Dialogs.create()
				.styleClass("cross-platform")
				.masthead(null)
				.title("提示")
				.message("结束时间不小于开始时间，重新设置！")
				.showWarning();
				return;
			}
			
			this.endTime.setValue(endTime);
		}
		
	}

}
