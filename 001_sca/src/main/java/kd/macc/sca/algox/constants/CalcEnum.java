/*
 * Enumerates calculation kinds, from material and manufacturing fee through price difference
 * allocation.
 */
package kd.macc.sca.algox.constants;

public enum CalcEnum {

	MATERIAL,MFGFEE,MFGUNABSORBFEE,FINAL,MATFINAL, PRICEDIFF, PRICEDIFFALLOC;

}
