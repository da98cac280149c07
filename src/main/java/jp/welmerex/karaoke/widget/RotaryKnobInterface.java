package jp.welmerex.karaoke.widget;

/**
 * Contract for the rotary knob: state images, the value and its bounds, interaction, and alpha.
 */
public interface RotaryKnobInterface {
	/**
	 * Selects which image setImage replaces. NORMAL is drawn at rest; HIGHLIGHT is drawn while
	 * pressed, but only if one was set.
	 */
	public enum KnobState {
		NORMAL, // 通常
		HIGHLIGHT; // ハイライト
	}

	/**
	 * <pre>
	 * タイトル：setImage
	 * @param id
	 * @param aId
	 * </pre>
	 */
	public void setImage(int id, KnobState aId);

	/**
	 * <pre>
	 * タイトル：getHighlited
	 * @return
	 * </pre>
	 */
	public boolean getHighlited();

	/**
	 * <pre>
	 * タイトル：setHighlighted
	 * @param enable
	 * </pre>
	 */
	public void setHighlighted(boolean enable);

	/**
	 * <pre>
	 * タイトル：getValue
	 * @return
	 * </pre>
	 */
	public float getValue();

	/**
	 * <pre>
	 * タイトル：setValue
	 * @param value
	 * </pre>
	 */
	public void setValue(float value);

	/**
	 * <pre>
	 * タイトル：getMinimumValue
	 * @return
	 * </pre>
	 */
	public float getMinimumValue();

	/**
	 * <pre>
	 * タイトル：setMinimumValue
	 * @param value
	 * </pre>
	 */
	public void setMinimumValue(float value);

	/**
	 * <pre>
	 * タイトル：getMaximumValue
	 * @return
	 * </pre>
	 */
	public float getMaximumValue();

	/**
	 * <pre>
	 * タイトル：setMaximumValue
	 * @param value
	 * </pre>
	 */
	public void setMaximumValue(float value);

	/**
	 * <pre>
	 * タイトル：getFitWidth
	 * @return
	 * </pre>
	 */
	public boolean getFitWidth();

	/**
	 * <pre>
	 * タイトル：setFitWidth
	 * @param fitWidth
	 * </pre>
	 */
	public void setFitWidth(boolean fitWidth);

	/**
	 * <pre>
	 * タイトル：getUserInteractionEnabled
	 * @return
	 * </pre>
	 */
	public boolean getUserInteractionEnabled();

	/**
	 * <pre>
	 * タイトル：setUserInteractionEnabled
	 * @param enable
	 * </pre>
	 */
	public void setUserInteractionEnabled(boolean enable);

	/**
	 * <pre>
	 * タイトル：getAlphaValue
	 * @return
	 * </pre>
	 */
	public int getAlphaValue();

	/**
	 * <pre>
	 * タイトル：setAlphaValue
	 * @param value
	 * </pre>
	 */
	public void setAlphaValue(int value);
    
	/**
     * Set first layer image resource (Ring background image resource).
     */
    public void setBackgroundImage(int id);
    
}
