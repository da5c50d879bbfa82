/*
 * Solves a square linear system coef·x = b by Gauss-Jordan elimination with full pivoting, working
 * in place on both arrays. Each step picks the largest absolute value in the remaining lower-right
 * block and swaps it onto the diagonal, with shift recording the column swaps. It then clears that
 * column in every other row, and the solution is finally read back through shift.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class MultivariateHelper {


	/**
	 * 高斯消元法计算【Axi=B】方程组
	 * @param coef 系数（变量）
	 * @param b 常数项
	 * @return result 结果集
	 */
	public static BigDecimal[] resolve(BigDecimal[][] coef, BigDecimal[] b){
		int n=coef.length;
		/*变量顺序*/
		int[] shift=new int[n];
		for (int i = 0; i < n; i++) { //初始化
			shift[i]=i;
		}
		for(int rows=0;rows<n;rows++){  // 第row行
			BigDecimal rightLowMax = BigDecimal.ZERO;
			int pickedRow = rows, pickedColumn = rows;
			for(int i=rows;i<n;i++){ // 选择右下方的最大主元
				for(int j=rows;j<n;j++){
					if(rightLowMax.compareTo(coef[i][j].abs()) < 0){
						rightLowMax = coef[i][j].abs();
						pickedRow = i;
						pickedColumn = j;
					}
				}
			}
			// Column swaps reorder the variables, so shift must follow them for x to be mapped
			// back; for example, coef [[1,2],[3,4]] with b [5,6] picks 4, swaps both columns and
			// rows, ends with diagonal 4 and -0.5 and b [18,2], and gives x[1]=4.5 and x[0]=-4.
			if (pickedColumn != rows) { // 交换列
				for (int i = 0; i < n; i++){
					swap(coef, i, rows, i, pickedColumn);
				}
				swap(shift, rows, pickedColumn);
			}
			if(pickedRow != rows) { // 交换行
				// Columns left of rows are already zero in these rows, so only the right part is
				// exchanged.
				for (int j = rows; j < n; j++) {
					swap(coef,rows,j,pickedRow,j);
				}
				swap(b, rows, pickedRow);
			}
			for(int subrows=0;subrows<n;subrows++){    //系数上下倍乘
				//将变量消为0
				if(subrows!=rows){
					// 判断主系数是否为零
					if(BigDecimal.ZERO.compareTo(coef[rows][rows]) ==0 ){
						//"主元系数为零,方程组无解。"
						String errorStr = ResManager.loadKDString("主元系数为零,方程组无解。", "MultivariateHelper_0", "macc-sca-algox", new Object[0]);
						throw new KDBizException(errorStr);
					}
					// Quotients keep 16 decimal places with rounding mode 4 (ROUND_HALF_UP);
					// divide returns zero instead of failing when the divisor equals
					// BigDecimal.ZERO.
					BigDecimal m = divide(coef[subrows][rows], coef[rows][rows],16,4);//求倍数
					for(int rowsRight = rows; rowsRight < n; rowsRight++){
						coef[subrows][rowsRight] = coef[subrows][rowsRight].subtract(coef[rows][rowsRight].multiply(m));
					}
					b[subrows] = b[subrows].subtract(b[rows].multiply(m));
				}
			}
		}
		//主系数为零的变量解为0
		BigDecimal[] x = new BigDecimal[n];
		for (int rows = 0; rows < n; rows++) {
			for (int i = 0; i < n; i++) {
				if (shift[i] == rows) {
					// 判断主系数是否为零
					if(BigDecimal.ZERO.compareTo(coef[i][i]) ==0 ){
						x[shift[i]]=BigDecimal.ZERO;
					}else{
						x[shift[i]] = divide(b[i],coef[i][i],16,4);
					}
				}
			}
		}
		// 返回结果
		return x;
	}


	private static void swap(BigDecimal[] array, int index1, int index2) {
		BigDecimal tmp = array[index1];
		array[index1] = array[index2];
		array[index2] = tmp;
	}

	private static void swap(int[] array, int index1, int index2) {
		int tmp = array[index1];
		array[index1] = array[index2];
		array[index2] = tmp;
	}

	private static void swap(BigDecimal[][] matrix, int row1, int col1, int row2, int col2) {
		BigDecimal tmp = matrix[row1][col1];
		matrix[row1][col1] = matrix[row2][col2];
		matrix[row2][col2] = tmp;
	}

	private static BigDecimal divide(BigDecimal a, BigDecimal b, int scale, int roundModel){
		if(BigDecimal.ZERO.equals(b)){
			return BigDecimal.ZERO;
		}
		return a.divide(b, scale, roundModel);
	}

}
