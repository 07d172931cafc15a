/*
 * Evaluates Excel formulas held in a nested map of spreadsheet data by loading the map into a
 * temporary in-memory Apache POI workbook. The map is keyed by row index string, then column index
 * string, and each cell map may carry a "formula" and a "value". executeFormula writes each
 * formula result back into its cell's "value", while getCellData returns values for requested
 * coordinates, taking stored values first and evaluating the rest. Both build the sheet through
 * setOrGetFormulaCell and convert results with getValue.
 */
package kd.mmc.phm.common.util.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.mmc.phm.common.errorcode.PHMErrorCode;
import kd.mmc.phm.common.spread.SpreadUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelFormulaUtil {

	private static final Log LOG = LogFactory.getLog(ExcelFormulaUtil.class);
	// 正则表达式：匹配百分比格式的字符串
	private static final Pattern PATTERN = Pattern.compile("^\\d+\\.?\\d*%$");
	/**
	 * Changes rowDataMap in place, storing each result under the same row and column keys it was
	 * read from. Any failure, including an error result, is rethrown as a KDBizException with the
	 * bizException code, and results already stored stay in the map.
	 */
	public static void executeFormula(Map<String, Object> rowDataMap) {
		// 后台解析Excel公式
		try (XSSFWorkbook wb = new XSSFWorkbook()) {

			XSSFSheet sheet = wb.createSheet();
			// 设置公式和获取公式单元格
			List<Cell> formualCells = setOrGetFormulaCell(rowDataMap, sheet, true);
			// With no formulas there is nothing to evaluate and the map is left unchanged.
			if (formualCells.isEmpty()) {
				return;
			}
			XSSFFormulaEvaluator formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();
			for (Cell formualCell : formualCells) {
				// 公式计算结果
				CellValue cellValue = formulaEvaluator.evaluate(formualCell);
				int row = formualCell.getRowIndex();
				int col = formualCell.getColumnIndex();
				// An Excel error result such as #DIV/0! stops the whole run instead of being
				// stored.
				if (cellValue.getCellType() == CellType.ERROR) {
					throw new KDBizException(String.format(ResManager.loadKDString("执行Excel公式失败: %s, formula: %s, row: %d, col: %d", "ExcelFormulaUtil_0", "mmc-phm-common"),cellValue.toString(),formualCell.toString(),row,col));
				}
				Map<String, Object> rowData = (Map<String, Object>) rowDataMap.get(Integer.toString(row));
				Map<String, Object> colData = (Map<String, Object>) rowData.get(Integer.toString(col));
				colData.put("value", getValue(cellValue));
			}
		} catch (Exception e) {
			throw new KDBizException(e, PHMErrorCode.bizException,
					new Object[] { ResManager.loadKDString("后台更新Spread数据失败: ", "ExcelFormulaUtil_1", "mmc-phm-common") + e.getMessage() });
		}
	}

	/**
	 * 设置或获取公式单元格
	 * @param rowDataMap 行数据
	 * @param sheet XSSFSheet
	 * @param returnFormulaCell 是否返回公式单元格
	 * @return 公式单元格集合
	 * */
	private static List<Cell> setOrGetFormulaCell(Map<String, Object> rowDataMap, XSSFSheet sheet, boolean returnFormulaCell)
			throws ParseException, NoSuchFieldException, IllegalAccessException {
		// When formula cells are not wanted, an immutable empty list is returned, so nothing may
		// be added to it.
		List<Cell> formualCells = returnFormulaCell ? new ArrayList<>() : Collections.emptyList();
		List<Object> cellRangeAddressList = new ArrayList<>();
		for (Map.Entry<String, Object> rowData : rowDataMap.entrySet()) {
			int rowIndex = Integer.parseInt(rowData.getKey());
			XSSFRow row = sheet.createRow(rowIndex);
			Map<String, Object> colMap = (Map<String, Object>) rowData.getValue();
			for (Map.Entry<String, Object> colData : colMap.entrySet()) {
				Map<String, Object> colDataValue = (Map<String, Object>) colData.getValue();
				Object value = colDataValue.get("value");
				String formula = (String) colDataValue.get("formula");
				int colIndex = Integer.parseInt(colData.getKey());
				XSSFCell cell = row.createCell(colIndex);
				// A cell with neither formula nor value is still created and stays blank.
				if (formula != null) {
					cell.setCellFormula(formula);
					// SUMPRODUCT 公式需设置引用范围
					if (StringUtils.startsWithIgnoreCase(formula, "SUMPRODUCT")) {
						String formatRef = getFormatRef(formula);
						if (StringUtils.isNotBlank(formatRef)) {
							// Gives the SUMPRODUCT cell the range taken from its formula, e.g.
							// "A1:A3", and records that single cell as an array-formula range.
							cell.getCTCell().getF().setRef(formatRef);
							cellRangeAddressList.add(new CellRangeAddress(rowIndex, rowIndex, colIndex, colIndex));
						}
					}
					if (returnFormulaCell) {
						formualCells.add(cell);
					}
				} else if (value != null) {
					// 设置单元格值
					String valueStr = String.valueOf(value);
					boolean isNumber = value instanceof Number;
					if (isNumber) {
						// Numbers go through their string form into BigDecimal before becoming a
						// double.
						cell.setCellValue(new BigDecimal(valueStr).doubleValue());
					} else if (valueStr.endsWith("%") && ExcelFormulaUtil.isPercentage(valueStr)) {
						// Percentage text such as "12.5%" is stored as the number 0.125, parsed
						// with the default locale's percent format.
						cell.setCellValue(NumberFormat.getPercentInstance().parse(valueStr).doubleValue());
					} else {
						cell.setCellValue(valueStr);
					}
				}
			}
		}
		if(!cellRangeAddressList.isEmpty()){
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class<?> clazz = loader.loadClass(sheet.getClass().getName());
				// 开启私有变量arrayFormulas权限
				Field arrayFormulas = clazz.getDeclaredField("arrayFormulas");
				AccessibleObject[] accessibleObjects = { arrayFormulas };
				AccessibleObject.setAccessible(accessibleObjects, true);
				arrayFormulas.set(sheet,cellRangeAddressList);
			}catch (Exception e){
				throw new KDBizException(e.getMessage());
			}
		}
		return formualCells;
	}

	/**
	 * 获取单元格数据
	 * @param rowDataMap 行数据
	 * @param posList 坐标
	 * @return 单元格数据
	 * 
	 * */
	public static Map<String, Object> getCellData(Map<String, Object> rowDataMap, List<String> posList) {
		// Returns null after logging when either argument is missing; otherwise each requested
		// coordinate maps to its value, null for a blank cell, or a message text when its row or
		// column is absent.
		if (rowDataMap == null) {
			LOG.error(ResManager.loadKDString("excel获取公式计算值传入excel数据参数为空","ExcelFormulaUtil_2", "mmc-phm-common"));
			return null;
		}
		if (CollectionUtils.isEmpty(posList)) {
			LOG.error(ResManager.loadKDString("excel获取公式计算值传入坐标参数为空","ExcelFormulaUtil_3", "mmc-phm-common"));
			return null;
		}
		// Works on a copy so removing resolved coordinates leaves the caller's list untouched.
		List<String> newPosList = Lists.newArrayList(posList);
		LOG.info(ResManager.loadKDString("excel获取公式计算值传入坐标参数: ","ExcelFormulaUtil_4", "mmc-phm-common") + newPosList);
		Map<String, Object> retrunData = Maps.newHashMapWithExpectedSize(newPosList.size());
		// 1.rowData 直接取对应的行列是否存在且值非空，若存在且不为空则直接返回，行列不存在则填入提示信息
		Iterator<String> iterator = newPosList.iterator();
		while (iterator.hasNext()) {
			String pos = iterator.next();
			int row = SpreadUtils.pos2Y(pos);
			Map<String, Object> rowData = (Map<String, Object>) rowDataMap.get(Integer.toString(row));
			// A missing row or column gets a message but stays pending, so the second pass looks
			// it up again in the built sheet and puts the message again.
			if (rowData == null) {
				retrunData.put(pos, pos + ResManager.loadKDString("对应的行不存在，请修改坐标值。","ExcelFormulaUtil_5", "mmc-phm-common"));
				continue;
			}
			int col = SpreadUtils.pos2X(pos);
			Map<String, Object> colData = (Map<String, Object>) rowData.get(Integer.toString(col));
			if (colData == null) {
				retrunData.put(pos, pos + ResManager.loadKDString("对应的列不存在，请修改坐标值。","ExcelFormulaUtil_6", "mmc-phm-common"));
				continue;
			}
			Object value = colData.get("value");
			// Only a non-null stored value counts as resolved; a cell whose stored value is null
			// is computed below.
			if (value != null) {
				iterator.remove();
				retrunData.put(pos, value);
			}
		}
		// 2.在若rowData中不存在，则需计算。
		if (!newPosList.isEmpty()) {
			try (XSSFWorkbook wb = new XSSFWorkbook()) {
				XSSFSheet sheet = wb.createSheet();
				// The whole map is loaded because formulas may reference any cell, not only the
				// requested ones.
				setOrGetFormulaCell(rowDataMap, sheet, false);
				XSSFFormulaEvaluator formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();
				for (String pos : newPosList) {
					int row = SpreadUtils.pos2Y(pos);
					XSSFRow xssfRow = sheet.getRow(row);
					if (xssfRow == null) {
						retrunData.put(pos, pos + ResManager.loadKDString("对应的行不存在，请修改坐标值。","ExcelFormulaUtil_5", "mmc-phm-common"));
						continue;
					}
					int col = SpreadUtils.pos2X(pos);
					XSSFCell cell = xssfRow.getCell(col);
					if (cell == null) {
						retrunData.put(pos, pos + ResManager.loadKDString("对应的列不存在，请修改坐标值。","ExcelFormulaUtil_6", "mmc-phm-common"));
						continue;
					}

					CellValue cellValue = formulaEvaluator.evaluate(cell);
					// A blank cell, with neither value nor formula, evaluates to nothing.
					if (cellValue == null) {
						retrunData.put(pos, null);
						continue;
					}
					if (cellValue.getCellType() == CellType.ERROR) {
						throw new KDBizException(String.format(ResManager.loadKDString("执行Excel公式失败: %s, formula: %s, row: %d, col: %d", "ExcelFormulaUtil_0", "mmc-phm-common"),cellValue.toString(),cell.toString(),row,col));
					}
					retrunData.put(pos, ExcelFormulaUtil.getValue(cellValue));
				}
			} catch (Exception e) {
				throw new KDBizException(e, PHMErrorCode.bizException,
						new Object[] { ResManager.loadKDString("后台更新Spread数据失败: ", "ExcelFormulaUtil_1", "mmc-phm-common") + e.getMessage() });
			}
		}
		LOG.info(ResManager.loadKDString("excel获取公式计算值返回结果: ","ExcelFormulaUtil_7", "mmc-phm-common") + retrunData);
		return retrunData;
	}

	/**
	 * Cuts the formula at its first '=' or, if there is none, its first '*', then takes the text
	 * between the last '(' and the first ')'. For "SUMPRODUCT((A1:A3)*(B1:B3))" the cut gives
	 * "SUMPRODUCT((A1:A3)" and the result is "A1:A3"; for "SUMPRODUCT((A1:A3=1)*B1:B3)" there is
	 * no ')' before the cut, so the range runs to its end, again "A1:A3". Without '*' it returns
	 * null.
	 */
	public static String getFormatRef(String formula) {
		int multily = formula.indexOf('*');
		if (multily == -1) {
			return null;
		}
		int equ = formula.indexOf('=');
		equ = equ == -1 ? multily : equ;
		String substring = formula.substring(0, equ);
		int left = substring.lastIndexOf('(');
		int right = substring.indexOf(')');
		right = right == -1 ? substring.length() : right;
		return substring.substring(left + 1, right);
	}

	/**
	 * Numbers pass through String.valueOf, so 0.1 becomes BigDecimal 0.1 rather than the double's
	 * full binary expansion; booleans stay Boolean and every other type yields the string value.
	 */
	public static Object getValue(CellValue cellValue) {
		if (cellValue.getCellType() == CellType.NUMERIC) {
			return new BigDecimal(String.valueOf(cellValue.getNumberValue()));
		} else if (cellValue.getCellType() == CellType.BOOLEAN) {
			return cellValue.getBooleanValue();
		} else {
			return cellValue.getStringValue();
		}
	}

	/**
	 * Accepts digits, an optional point and more digits, ending in '%': "12.5%" and "5.%" match,
	 * while "-5%", ".5%" and "5 %" do not.
	 */
	public static boolean isPercentage(String text) {
		return PATTERN.matcher(text).matches();
	}
}
