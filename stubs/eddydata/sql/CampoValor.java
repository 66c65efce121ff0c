/*
 * Working stand-in for the framework library's eddydata.sql.CampoValor, which no registry serves.
 * Written from its callers: a holder of one field's value. The project only names the type (a
 * field type and an instanceof test on a combo item that is then cast to Valor), so Valor extends it.
 */
package eddydata.sql;

public class CampoValor {

    private Object valor;

    public Object getValor() {
        return valor;
    }

    public void setValor(Object valor) {
        this.valor = valor;
    }
}
