/*
 * Checks that start-up loads the organ, exercise and configuration, and that the main window then
 * shows its menu bar. The test reads the global state set up by Teste.acesso and then opens the
 * main window to inspect its menus.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

class PrincipalTest {

    @Test
    void iniciaComAsConfiguracoesEAbreAJanelaComOsMenus() throws Exception {
        Teste.acesso();
        assertEquals("01", Global.Orgao.id);
        assertEquals(2026, Global.exercicio);
        assertEquals("ATIVO", Global.configuracao[19]);
        assertEquals(1, Teste.contar("select count(*) from CONTABIL_ORGAO where ID_ORGAO = ?", Global.Orgao.id));
        Principal janela = Teste.principal();
        JMenuBar barra = janela.getJMenuBar();
        List<String> menus = new ArrayList<String>();
        // Collects every menu title so that a failed check prints the titles actually found.
        for (int i = 0; i < barra.getMenuCount(); i++) {
            JMenu m = barra.getMenu(i);
            menus.add(m.getText());
        }
        assertTrue(menus.contains("Relatórios"), menus.toString());
        Teste.agora(() -> janela.dispose());
    }
}
