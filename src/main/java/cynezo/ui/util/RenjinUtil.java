/*
 * Turns columns of strings into Renjin R values. Each string is parsed as a number or an ISO date,
 * or left as text, and the set of kinds found picks one vector type per column. The columns and
 * any extra attributes are then assembled into a list that carries the data.frame class and row
 * names.
 */
package cynezo.ui.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.AttributeType;
import cynezo.util.LocalDateUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

import org.renjin.primitives.vector.RowNamesVector;
import org.renjin.sexp.DoubleArrayVector;
import org.renjin.sexp.IntArrayVector;
import org.renjin.sexp.ListVector;
import org.renjin.sexp.StringArrayVector;
import org.renjin.sexp.Symbols;
import org.renjin.sexp.Vector;

public class RenjinUtil
{

	public static ListVector createDataFrame(
		final List<List<String>> vectors,
		final List<String> vectorNames,
		final Map<String, List<String>> attributes,
		final NumberFormat numberFormat)
	{
		final ListVector.NamedBuilder dataFrameBuilder = ListVector.newNamedBuilder();

		// Column i is named by vectorNames.get(i), so vectorNames needs at least as many entries
		// as vectors.
		for (int i = 0; i < vectors.size(); i++)
		{
			dataFrameBuilder.add(vectorNames.get(i), createVector(vectors.get(i), numberFormat));
		}
		// The row count comes from the first column, so at least one column is required, and every
		// column is expected to share its length.
		dataFrameBuilder.setAttribute(Symbols.ROW_NAMES, new RowNamesVector(vectors.get(0).size()));
		dataFrameBuilder.setAttribute(Symbols.CLASS, new StringArrayVector("data.frame"));

		// Each extra attribute is type-inferred in the same way as a column.
		attributes.forEach((name, values) -> dataFrameBuilder.setAttribute(name, createVector(values, numberFormat)));

		return dataFrameBuilder.build();
	}

	public static Vector createVector(final List<String> strings, final NumberFormat numberFormat)
	{
		// Collects the distinct kinds found across all strings; an empty list gives an empty set
		// and falls through to an empty integer vector.
		final Set<AttributeType> types = new HashSet<>();
		for (final String str : strings)
		{
			final Object parsedValue = parseString(str, numberFormat);
			if (parsedValue instanceof Integer)
			{
				types.add(AttributeType.INTEGER);
			}
			else if (parsedValue instanceof Double)
			{
				types.add(AttributeType.REAL);
			}
			else if (parsedValue instanceof LocalDate)
			{
				types.add(AttributeType.DATE);
			}
			else
			{
				types.add(AttributeType.STRING);
			}
		}
		return createVector(strings, types, numberFormat);
	}

	public static Vector createVector(final List<String> strings, final Set<AttributeType> types, final NumberFormat numberFormat)
	{
		// Any text, or a mix of numbers and dates, keeps the column as character strings.
		if (types.contains(AttributeType.STRING) || types.containsAll(List.of(AttributeType.REAL, AttributeType.DATE)))
		{
			return new StringArrayVector(strings);
		}

		if (types.contains(AttributeType.DATE))
		{
			final DoubleArrayVector.Builder dateVectorBuilder = new DoubleArrayVector.Builder();
			// Dates become day counts since the Unix epoch; for example, ten days after it gives
			// 10.
			strings.forEach(str -> dateVectorBuilder.add(
				ChronoUnit.DAYS.between(LocalDate.of(1970, 1, 1), LocalDateUtil.parseIsoDate(str))));

			// Without this, R won't interpret the numbers as dates
			dateVectorBuilder.setAttribute(Symbols.CLASS, new StringArrayVector("Date"));
			return dateVectorBuilder.build();
		}

		if (types.contains(AttributeType.REAL))
		{
			// Reached when every value parsed as a number; each value is stored as a double.
			return new DoubleArrayVector(CollectionUtil.map(strings, str -> ((Double) parseString(str, numberFormat)).doubleValue()));
		}

		final IntArrayVector.Builder intVectorBuilder = new IntArrayVector.Builder();
		strings.forEach(str -> intVectorBuilder.add(((Integer) parseString(str, numberFormat)).intValue()));
		return intVectorBuilder.build();
	}

	private static Object parseString(final String value, final NumberFormat numberFormat)
	{
		try
		{
			// Example: a parsed 3 gives 3.0 through the int branch and 2.5 gives 2.5; both come
			// back as Double.
			final Number number = StatisticsFormatter.parseWholeString(value, numberFormat);
			// Internally, R treats numbers as double even if they look like integers
			return number.doubleValue() == number.intValue() ? (double) number.intValue() : number.doubleValue();
		}
		catch (final ParseException e)
		{
			// Not a number, so an ISO date is tried, and if that yields null the original string
			// is returned.
			final LocalDate date = LocalDateUtil.parseIsoDate(value);
			return NullUtil.firstNotNull(date, value);
		}
	}

}
