/*
 * Working stand-in for the framework library's eddydata.modelo.tabela.CorTabela, which no
 * registry serves. Written from its callers in package obtanix: the text colours of a row being
 * inserted or edited.
 */
package eddydata.modelo.tabela;

import java.awt.Color;

public class CorTabela {

    public static final Color CorInsercao = new Color(0, 0, 192);
    public static final Color CorAlteracao = new Color(192, 0, 0);
}
