/*
 * Drives the sector registration screen as a user would. The screen is opened from the main
 * window's menu or built directly, a name is typed into the field NOME, and its buttons are
 * clicked on the event thread. The tests then check OBTANIX_SETOR and the state of the screen. The
 * expected code is read with proximo just before the save, since the screen proposes the next free
 * code. Message boxes are answered by Teste's watcher, which also records their texts.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SetorPriCadTest {

    /**
     * Highest code plus one, or 1 on an empty table through coalesce.
     */
    private static int proximo() throws Exception {
        return ((Number) Teste.valor("select coalesce(max(ID_SETOR), 0) + 1 from OBTANIX_SETOR")).intValue();
    }

    /**
     * Null when no row has that code, because Teste.valor returns null when the query has no row.
     */
    private static Object nome(int codigo) throws Exception {
        return Teste.valor("select NOME from OBTANIX_SETOR where ID_SETOR = ?", codigo);
    }

    @Test
    void criaSetorPeloMenuESalvarEFecharFechaATela() throws Exception {
        int codigo = proximo();
        Principal janela = Teste.principal();
        Teste.agora(() -> Teste.clicarMenu(janela, "Setores"));
        SetorPriCad cad = Teste.achar(janela.getContentPane(), SetorPriCad.class);
        assertEquals(String.valueOf(codigo), Teste.achar(cad, JTextField.class, "ID_SETOR").getText());
        // Typing and clicking run in one event-thread task and are waited for, so the save has
        // finished before the row is read.
        Teste.agora(() -> {
            Teste.achar(cad, JTextField.class, "NOME").setText("Compras");
            Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick();
        });
        assertEquals("Compras", nome(codigo));
        assertNull(Teste.achar(janela.getContentPane(), SetorPriCad.class));
        Teste.agora(() -> janela.dispose());
    }

    @Test
    void salvarENovoGravaELimpaParaOProximo() throws Exception {
        // A null key opens the screen for a new record.
        SetorPriCad cad = new SetorPriCad(Teste.acesso(), null);
        int codigo = proximo();
        Teste.agora(() -> {
            Teste.achar(cad, JTextField.class, "NOME").setText("Almoxarifado");
            Teste.achar(cad, JButton.class, "Salvar & Novo").doClick();
        });
        assertEquals("Almoxarifado", nome(codigo));
        assertEquals("", Teste.achar(cad, JTextField.class, "NOME").getText());
        // After the save, the screen is cleared and proposes the next code.
        assertEquals(String.valueOf(codigo + 1), Teste.achar(cad, JTextField.class, "ID_SETOR").getText());
        Teste.agora(() -> Teste.achar(cad, JButton.class, "Cancelar").doClick());
        assertFalse(cad.isVisible());
        // Cancelling hides the screen and writes nothing under the proposed code.
        assertNull(nome(codigo + 1));
    }

    @Test
    void alteraOSetorDaChave() throws Exception {
        int codigo = proximo();
        Teste.executar("insert into OBTANIX_SETOR (ID_SETOR, NOME) values (?, ?)", codigo, "Saude");
        Object setores = Teste.valor("select count(*) from OBTANIX_SETOR");
        // Passing the code as the key loads the existing row into the fields.
        SetorPriCad cad = new SetorPriCad(Teste.acesso(), new String[] { String.valueOf(codigo) });
        assertEquals("Saude", Teste.achar(cad, JTextField.class, "NOME").getText());
        Teste.agora(() -> {
            Teste.achar(cad, JTextField.class, "NOME").setText("Saúde");
            Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick();
        });
        assertEquals("Saúde", nome(codigo));
        // An unchanged row count shows the save updated the row rather than inserting one.
        assertEquals(setores, Teste.valor("select count(*) from OBTANIX_SETOR"));
    }

    @Test
    void falhaAoGravarMantemATelaComONome() throws Exception {
        SetorPriCad cad = new SetorPriCad(Teste.acesso(), null);
        int codigo = proximo();
        String longo = "Secretaria Municipal de Administração, Planejamento, Finanças e Gestão de Pessoas e Patrimônio Público";
        Teste.agora(() -> {
            Teste.achar(cad, JTextField.class, "NOME").setText(longo);
            Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick();
        });
        // The watcher records each message box's text and clicks its first button.
        assertTrue(Teste.mensagens.stream().anyMatch(m -> m.startsWith("Falha ao salvar registro.")), Teste.mensagens.toString());
        assertNull(nome(codigo));
        assertTrue(cad.isVisible());
        assertEquals(longo, Teste.achar(cad, JTextField.class, "NOME").getText());
    }

    @Test
    void nomeVazioAvisaENaoGrava() throws Exception {
        SetorPriCad cad = new SetorPriCad(Teste.acesso(), null);
        int codigo = proximo();
        // invokeLater is used without waiting, because the warning is modal and would block the
        // event thread; the test then waits for the message to be recorded.
        Teste.executar(() -> Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick());
        Teste.esperarMensagem("É necessario digitar um nome para o setor");
        assertNull(nome(codigo));
        assertTrue(cad.isVisible());
    }
}
