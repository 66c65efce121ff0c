/*
 * Working stand-in for the framework library's eddydata.sql.Valor, which no registry serves.
 * Written from its callers: a combo item holding a value (the code) and the alias shown for it.
 */
package eddydata.sql;

public class Valor extends CampoValor {

    private String alias;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Combos show the alias. */
    @Override
    public String toString() {
        return alias;
    }
}
