package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.io.Serializable;
import java.util.List;

import cynezo.corpus.textlist.TextDatum;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

/**
 * A row in the {@link TextsTable}.
 */
public final class TextRow implements Serializable {

	private final TextDatum textDatum;
	/**
	 * Index i holds the frequency of the i-th query; index 0 feeds the default frequency columns.
	 */
	private final List<Integer> frequencies;

	/**
	 * Creates a new text row for {@code textDatum} with specified {@code frequencies}
	 * @param textDatum Describes the underlying text
	 * @param frequencies The frequencies to initialize the text row with
	 */
	public TextRow(TextDatum textDatum, Integer... frequencies) {
		this.textDatum = textDatum;
		// With no arguments the row starts without frequencies; they are appended later per query.
		this.frequencies = CollectionUtil.listOf(frequencies);
	}

	/**
	 * Set the specified frequency for this row. If {@code frequencyId} is equal
	 * to the current number of frequencies ({@code frequencies.size()}), a new
	 * frequency will be added. An {@link IndexOutOfBoundsException} will
	 * be thrown if {@code frequencyId} is greater than that.
	 *
	 * @param frequencyId The id of the frequency to set
	 * @param frequency The frequency to set
	 */
	public void setFrequency(int frequencyId, int frequency){
		// Appending at index size() lets frequencies be filled in query order without a separate
		// add call.
		if (frequencyId == frequencies.size()) {
			addFrequency(frequency);
		} else {
			frequencies.set(frequencyId, frequency);
		}
	}

	/**
	 * Adds a specified {@code frequency} to this {@link TextRow}.
	 * @param frequency The frequency to add
	 */
	public void addFrequency(int frequency){
		this.frequencies.add(frequency);
	}

	/**
	 * @return Returns the file id for the corresponding text row
	 */
	public int getFileId(){
		return textDatum.fileId();
	}

	/**
	 * @return Returns the text name for the underlying text
	 */
	public String getFileName(){
		return textDatum.fileName();
	}

	/**
	 * @return Returns the token count of the underlying text
	 */
	public int getTokenCount() {
		return textDatum.tokenCount();
	}

	/**
	 * @return Returns a list of all frequencies
	 */
	public List<Integer> getFrequencies(){
		// Returns the field itself, so changes made by the caller change this row.
		return frequencies;
	}

	/**
	 * @param idx The frequency id for which to return the frequency
	 * @return Returns the frequency for {@code idx}
	 */
	public int getFrequency(int idx){
		// Throws IndexOutOfBoundsException when no frequency has been stored for idx yet.
		return frequencies.get(idx);
	}

	/**
	 * Returns the relative frequency of the frequency at {@code index} in the underlying text
	 * @param index The frequency id for which to calculate the relative frequency
	 * @return Returns the calculated relative frequency
	 */
	public double getRelativeFrequency(int index) {
		// Uses the text's own token count, not the subcorpus's.
		return StatisticsFormatter.calculateRelativeFrequency(frequencies.get(index), textDatum.tokenCount());
	}

	/**
	 * @return Returns the {@link TextDatum} for this {@link TextRow}
	 */
	public TextDatum getTextDatum() {
		return textDatum;
	}
}
