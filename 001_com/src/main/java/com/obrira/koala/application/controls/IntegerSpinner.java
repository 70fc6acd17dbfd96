/*
 * Editable Spinner of ints whose editor listener parses each edit and clamps it to the factory's
 * min and max, rewriting the text when clamped. Text that does not parse, such as "", "-" or a
 * number beyond int range, throws and is swallowed, leaving the value and the typed text as they
 * are. The setters rely on the IntegerSpinnerValueFactory installed by the super constructor.
 */
package com.obrira.koala.application.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;

/**
 * Integer类型的Spinner<br>
 * 
 *
 */
public class IntegerSpinner extends Spinner<Integer> {
	/**
	 * 创建一个默认的Integer类型的Spinner<br>
	 * 默认的最大值是 {@link Integer#MAX_VALUE},<br>
	 * 最小值是{@code 0},<br>
	 * 默认的大调和小调是{@code 1}<br>
	 */
	public IntegerSpinner() {
		super(0,Integer.MAX_VALUE,0);
		setEditable(true);
		getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				try {
					int value = Integer.parseInt(newValue);
					IntegerSpinnerValueFactory valueFactory = (IntegerSpinnerValueFactory) getValueFactory();
					if(value > valueFactory.getMax()){
						value = valueFactory.getMax();
						getEditor().setText(value+""); //超过最大值后同时改变显示文本框的数值
					}
					// e.g. with the default min 0, typing "-5" sets 0 and rewrites the text to
					// "0", which re-enters this listener and passes.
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
	public void set(int min,int max,int initialValue){
		IntegerSpinnerValueFactory valueFactory = (IntegerSpinnerValueFactory) getValueFactory();
		valueFactory.setMin(min);
		valueFactory.setMax(max);
		valueFactory.setValue(initialValue);
	}
	public void setValue(int value){
		IntegerSpinnerValueFactory valueFactory = (IntegerSpinnerValueFactory) getValueFactory();
		valueFactory.setValue(value);
	}
	public void setMax(int max){
		IntegerSpinnerValueFactory valueFactory = (IntegerSpinnerValueFactory) getValueFactory();
		valueFactory.setMax(max);
	}
	public void setMin(int min){
		IntegerSpinnerValueFactory valueFactory = (IntegerSpinnerValueFactory) getValueFactory();
		valueFactory.setMin(min);
	}
}
