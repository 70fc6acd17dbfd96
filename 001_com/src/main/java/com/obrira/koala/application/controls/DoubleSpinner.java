/*
 * Editable Spinner of doubles whose editor text listener checks each edit. Text that fails the
 * number pattern is replaced by the previous text, empty text becomes "0", and values outside the
 * factory's range are clamped, with the editor text rewritten to match. The setters cast
 * getValueFactory to DoubleSpinnerValueFactory, which the super constructor installs; another
 * factory type would make them throw ClassCastException.
 */
package com.obrira.koala.application.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.DoubleSpinnerValueFactory;

/**
 * Double类型的Spinner<br>
 * 当用户在编辑框输入其他类型是会自动的恢复成原来的值<br>
 * 
 * 默认的小调和大调是1.0
 * 
 *
 */
public class DoubleSpinner extends Spinner<Double> {
	/**
	 * 创建一个默认的Double类型的Spinner<br>
	 * 默认的最大值是 {@link Double#MAX_VALUE},<br>
	 * 最小值是{@code 0},<br>
	 * 默认的大调和小调是{@code 1.0}<br>
	 */
	public DoubleSpinner() {
		super(0.0,Double.MAX_VALUE,0.0);
		setEditable(true);
		getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				try {
                    // 先判断据是否合法数据，如果不合法就恢复原值并setText和提交更改。
                    if("".equals(newValue)
                            || newValue.matches("^([0-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])|([0])|([0]\\.\\d*)$"))
                    {
                    }else {
                        // setText fires this listener again with the old text, which then goes
                        // through the same checks.
                        getEditor().setText(oldValue+"");
                        getEditor().commitValue();
                        getEditor().end();
                        return;
                    }
                    if("".equals(newValue))
                    {
                        // The nested call for "0" sets the value; parsing the empty newValue below
                        // then throws and is swallowed.
                        getEditor().setText("0");
                        getEditor().commitValue();
                        getEditor().end();
                    }
					double value = Double.parseDouble(newValue);
					DoubleSpinnerValueFactory valueFactory = (DoubleSpinnerValueFactory) getValueFactory();
					if(value > valueFactory.getMax()){
						value = valueFactory.getMax();
						// e.g. with max 100, typing "150" sets 100 and rewrites the text to
						// "100.0".
						getEditor().setText(value+""); //超过最大值后同时改变显示文本框的数值
					}
					if(value < valueFactory.getMin()){
						value = valueFactory.getMin();
						getEditor().setText(value+"");
					}
					valueFactory.setValue(value);
				} catch (Exception e) {
				}
			}
		});
	}
	/**
	 * 设置数字微调范围
	 * @param min 最小数字
	 * @param max 最大数字
	 * @param initialValue 初始值
	 */
	public void set(double min,double max,double initialValue){
		DoubleSpinnerValueFactory valueFactory = (DoubleSpinnerValueFactory) getValueFactory();
		valueFactory.setMin(min);
		valueFactory.setMax(max);
		valueFactory.setValue(initialValue);
	}
	public void setValue(double value){
		DoubleSpinnerValueFactory valueFactory = (DoubleSpinnerValueFactory) getValueFactory();
		valueFactory.setValue(value);
	}
	public void setMax(double max){
		DoubleSpinnerValueFactory valueFactory = (DoubleSpinnerValueFactory) getValueFactory();
		valueFactory.setMax(max);
	}
	public void setMin(double min){
		DoubleSpinnerValueFactory valueFactory = (DoubleSpinnerValueFactory) getValueFactory();
		valueFactory.setMin(min);
	}
}
