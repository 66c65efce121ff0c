/*
 * Drives the price-registration screens the way a user would, then checks the grid and the
 * database tables. preparar builds each test's data from numbers drawn from one generator, so
 * separate runs do not reuse keys. fechar disposes the windows and deletes the purchase. Helpers
 * wrap UI work in Teste.agora and find components by text or field name with Teste.achar. They
 * also wait for forms and message boxes, whose texts collect in Teste.mensagens. Minutes are
 * either inserted straight into the tables with ataPorSql, to test reading, or created through the
 * form with novaAta, to test writing.
 */
package obtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import componente.Util;

import eddydata.sql.Valor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import obtanix.ataRegistro.AtaRegistro;
import obtanix.ataRegistro.AtaRegistroCad;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The price-registration minutes as the menu opens them: the AtaRegistro grid for Global's organ
 * and exercício with no process filter, with AtaRegistroCad opening inside it. Each test makes its
 * own process (items of paper and pens, bidders 1 and 2) and a purchase of 20 units of paper for
 * it; suppliers and materials come from db/exemplo.sql.
 */
class AtaRegistroTest {

    /**
     * Material codes as stored. The form takes them typed with a mask, so PAPEL is entered as
     * "101.0001" and CANETA as "101.0002".
     */
    private static final String PAPEL = "1010001";
    private static final String CANETA = "1010002";
    private static final String LAPIS = "1010003";
    /**
     * Every window the test opens, so fechar can dispose them even when an assertion fails.
     */
    private final List<JFrame> janelas = new ArrayList<JFrame>();
    private String idProcesso;
    private String processo;
    private int compra;

    @BeforeEach
    void preparar() throws Exception {
        Teste.acesso();
        Teste.mensagens.clear();
        int n = numero();
        // Two numbers are made from one generator value, for example n = 123 gives idProcesso
        // "50000123" and processo "40000123". The items and bidders use idProcesso, while COMPRA
        // and the minutes use processo.
        idProcesso = String.format("5%07d", n);
        processo = String.format("4%07d", n);
        Teste.executar("insert into OBTANIX_PROCESSO (ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, PROCESSO, OBJETO) "
                + "values (?, 7, ?, ?, ?, 'TESTE ATA DE REGISTRO')", idProcesso, Global.exercicio, Global.Orgao.id, processo);
        String[] materiais = { PAPEL, CANETA };
        for (int i = 0; i < materiais.length; i++) {
            // Item ids are 500000000 + n * 10 + i, so n = 123 gives 500001230 for paper and
            // 500001231 for pens.
            Teste.executar("insert into OBTANIX_PROCESSO_ITEM (ID_PROCESSO_ITEM, ID_PROCESSO, ID_MODALIDADE, ID_EXERCICIO, ID_ORGAO, ID_MATERIAL, ORDEM, QUANTIDADE) "
                    + "values (?, ?, 7, ?, ?, ?, ?, 100)", 500000000 + n * 10 + i, idProcesso, Global.exercicio, Global.Orgao.id, materiais[i], i + 1);
        }
        for (int f = 1; f <= 2; f++) {
            Teste.executar("insert into OBTANIX_PROPONENTE (ID_FORNECEDOR, ID_ORGAO, ID_EXERCICIO, ID_MODALIDADE, ID_PROCESSO) values (?, ?, ?, 7, ?)",
                    f, Global.Orgao.id, Global.exercicio, idProcesso);
        }
        // The purchase and its single item share one id. The 20 units of paper it buys are what
        // bring the paper balance down from 100 to 80 in the creation test.
        compra = 500000000 + n;
        Teste.executar("insert into COMPRA (ID_COMPRA, ID_ORGAO, ID_EXERCICIO, ID_PROCESSO, EXCLUIDA) values (?, ?, ?, ?, 'N')",
                compra, Global.Orgao.id, Global.exercicio, processo);
        Teste.executar("insert into COMPRA_ITEM (ID_ITEMCOMPRA, ID_COMPRA, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, QUANTIDADE, VL_UNITARIO) "
                + "values (?, ?, ?, ?, ?, 20, 24.90)", compra, compra, Global.Orgao.id, Global.exercicio, PAPEL);
    }

    @AfterEach
    void fechar() throws Exception {
        // Windows are disposed first so no screen is still working on the purchase when it is
        // deleted.
        Teste.agora(() -> janelas.forEach(JFrame::dispose));
        // the purchase would otherwise be the "last purchase price" of paper for other screens
        Teste.executar("delete from COMPRA_ITEM where ID_COMPRA = ?", compra);
        Teste.executar("delete from COMPRA where ID_COMPRA = ?", compra);
    }

    private static int numero() throws Exception {
        // One generator supplies process numbers, minute numbers and minute item ids, so no value
        // drawn here repeats another.
        return ((Number) Teste.valor("select gen_id(GEN_ID_ATAREGISTRO_ITEM, 1) from rdb$database")).intValue();
    }

    /** A minute number not used yet. */
    private static String numeroDeAta() throws Exception {
        // The leading 3 keeps minute numbers apart from the process numbers, which start with 5
        // and 4.
        return String.format("3%07d", numero());
    }

    /** A minute of this test's process made in the tables: 100 of each material at 2,00. */
    private String ataPorSql(int fornecedor, String... materiais) throws Exception {
        // The header is inserted before its items, and the items carry the same minute, organ and
        // exercise.
        String ata = numeroDeAta();
        Teste.executar("insert into OBTANIX_ATAREGISTRO (ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_FORNECEDOR, ID_PROCESSO, INICIO, TERMINO, ID_PRAZO) "
                + "values (?, ?, ?, ?, ?, '2026-03-01', '2027-02-28', 3)", ata, Global.Orgao.id, Global.exercicio, fornecedor, processo);
        for (String m : materiais) {
            Teste.executar("insert into OBTANIX_ATAREGISTRO_ITEM (ID_ATAREGISTRO_ITEM, ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL, QUANTIDADE, VALOR, UNIDADE) "
                    + "values (gen_id(GEN_ID_ATAREGISTRO_ITEM, 1), ?, ?, ?, ?, 100, 2, 'UN')", ata, Global.Orgao.id, Global.exercicio, m);
        }
        return ata;
    }

    private static int itens(String ata) throws Exception {
        return Teste.contar("select count(*) from OBTANIX_ATAREGISTRO_ITEM where ID_ATAREGISTRO = ? and ID_ORGAO = ? and ID_EXERCICIO = ?",
                ata, Global.Orgao.id, Global.exercicio);
    }

    private static int atas(String ata) throws Exception {
        return Teste.contar("select count(*) from OBTANIX_ATAREGISTRO where ID_ATAREGISTRO = ? and ID_ORGAO = ? and ID_EXERCICIO = ?",
                ata, Global.Orgao.id, Global.exercicio);
    }

    /** The grid as the menu opens it, in a window. */
    private AtaRegistro abrir() throws Exception {
        // A one-slot array carries the screen out of the lambda.
        AtaRegistro[] tela = new AtaRegistro[1];
        Teste.agora(() -> {
            try {
                // These are the menu's arguments except that there is no close callback and the
                // user name is empty.
                tela[0] = new AtaRegistro(Teste.acesso(), null, "", "", true, null, Global.exercicio, Global.Orgao.id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            janelas.add(Teste.emJanela(tela[0], 1000, 650));
        });
        return tela[0];
    }

    /** A mouse click on the link label with this text; message boxes are answered meanwhile. */
    private static void clicar(JComponent c, String texto) throws Exception {
        Teste.agora(() -> clicarLabel(c, texto));
    }

    private static void clicarLabel(JComponent c, String texto) {
        JLabel l = Teste.achar(c, JLabel.class, texto);
        // The event is one click at point (1, 1), not a popup trigger, sent straight to the label.
        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
    }

    private static JTable grade(AtaRegistro tela) {
        return Teste.achar(tela, JTable.class);
    }

    /** Selects the row whose first column is the text; none if it is missing. */
    private static boolean selecionar(JTable t, String texto) {
        for (int i = 0; i < t.getRowCount(); i++) {
            if (texto.equals(t.getValueAt(i, 0))) {
                t.setRowSelectionInterval(i, i);
                return true;
            }
        }
        // Clearing the selection on a miss means a later "F3 - Alterar" sees no selected minute.
        t.clearSelection();
        return false;
    }

    private static String mascara(String ata) {
        return Util.mascarar("####/####", ata);
    }

    private static AtaRegistroCad formulario(AtaRegistro tela) throws Exception {
        // The form is added to the grid screen after the click, so the test waits until it can be
        // found.
        Teste.esperar(() -> Teste.achar(tela, AtaRegistroCad.class) != null);
        return Teste.achar(tela, AtaRegistroCad.class);
    }

    /** F2 - Inserir, then this test's process in the search that comes up. */
    private AtaRegistroCad novaAta(AtaRegistro tela) throws Exception {
        // The click opens a process search, which escolherProcesso answers with this test's
        // process before the form is looked up.
        Teste.executar(() -> clicarLabel(tela, "F2 - Inserir"));
        Teste.escolherProcesso(idProcesso);
        return formulario(tela);
    }

    /** Selects the minute in the grid; it must be there. */
    private static void selecionarAta(AtaRegistro tela, String ata) throws Exception {
        Teste.agora(() -> assertTrue(selecionar(grade(tela), mascara(ata))));
    }

    /** Selects the minute in the grid and opens it with F3 - Alterar. */
    private static AtaRegistroCad alterar(AtaRegistro tela, String ata) throws Exception {
        selecionarAta(tela, ata);
        clicar(tela, "F3 - Alterar");
        return formulario(tela);
    }

    private static void texto(AtaRegistroCad cad, String campo, String texto) {
        Teste.achar(cad, JTextComponent.class, campo).setText(texto);
    }

    /** Link "Inserir", the material code typed in column 0, quantity and unit value, link "Salvar". */
    private static void item(AtaRegistroCad cad, String material, String quantidade, String valor) throws Exception {
        JTable t = Teste.achar(cad, JTable.class);
        clicar(cad, "Inserir");
        Teste.agora(() -> {
            // Inserir appends an empty row at the end. Column 0 is the material code, 2 the
            // quantity and 5 the unit value; 1 and 3 are filled from the material, and 4 is the
            // balance.
            int l = t.getRowCount() - 1;
            t.setValueAt(material, l, 0);
            t.setValueAt(quantidade, l, 2);
            t.setValueAt(valor, l, 5);
        });
        clicar(cad, "Salvar");
    }

    private static List<String> linha(JTable t, int l) {
        List<String> valores = new ArrayList<String>();
        for (int c = 0; c < t.getColumnCount(); c++) {
            valores.add(String.valueOf(t.getValueAt(l, c)));
        }
        return valores;
    }

    private static List<String> numeros(JTable t) {
        List<String> valores = new ArrayList<String>();
        for (int l = 0; l < t.getRowCount(); l++) {
            valores.add(String.valueOf(t.getValueAt(l, 0)));
        }
        return valores;
    }

    private static void filtrar(AtaRegistro tela, String campo, String texto) throws Exception {
        Teste.agora(() -> {
            // The first combo box of the grid chooses which field the filter text applies to.
            Teste.todos(tela, JComboBox.class).get(0).setSelectedItem(campo);
            Teste.achar(tela, JTextField.class, "txtFiltro").setText(texto);
            Teste.achar(tela, JButton.class, "Buscar").doClick();
        });
    }

    @Test
    void listaAsAtasEFiltraPorMaterial() throws Exception {
        // Supplier 2 is shown by the grid as COMERCIAL ALVORADA EIRELI, taken from the sample
        // data.
        String ata = ataPorSql(2, CANETA);
        AtaRegistro tela = abrir();
        JTable grade = grade(tela);
        Teste.agora(() -> {
            assertTrue(selecionar(grade, mascara(ata)));
            assertEquals(Arrays.asList(mascara(ata), processo, "COMERCIAL ALVORADA EIRELI", "01/03/2026", "28/02/2027"),
                    linha(grade, grade.getSelectedRow()));
        });
        // The pen's code finds the minute and the paper's code does not, because the minute holds
        // pens only. A prefix of the pen's name finds it again.
        filtrar(tela, "Cód Material", CANETA);
        Teste.agora(() -> assertTrue(numeros(grade).contains(mascara(ata))));
        filtrar(tela, "Cód Material", PAPEL);
        Teste.agora(() -> assertFalse(numeros(grade).contains(mascara(ata))));
        filtrar(tela, "Nome Material", "CANETA ESFEROGR");
        Teste.agora(() -> assertTrue(numeros(grade).contains(mascara(ata))));
    }

    @Test
    void listaAAtaAindaSemItens() throws Exception {
        // A minute with no item rows must still appear in the grid.
        String ata = ataPorSql(1);
        AtaRegistro tela = abrir();
        Teste.agora(() -> assertTrue(numeros(grade(tela)).contains(mascara(ata))));
    }

    @Test
    void criaAAtaComItensEOSaldoDescontaAsCompras() throws Exception {
        AtaRegistro tela = abrir();
        AtaRegistroCad cad = novaAta(tela);
        String ata = numeroDeAta();
        Teste.agora(() -> {
            texto(cad, "ID_ATAREGISTRO", mascara(ata));
            texto(cad, "INICIO", "01/03/2026");
            texto(cad, "TERMINO", "28/02/2027");
            texto(cad, "OBSERVACAO", "ENTREGA PARCELADA");
            JComboBox<?> fornecedor = Teste.achar(cad, JComboBox.class, "ID_FORNECEDOR");
            for (int i = 0; i < fornecedor.getItemCount(); i++) {
                // The combo items are Valor objects, and the option is chosen by its stored value
                // rather than its label.
                if (Integer.valueOf(2).equals(((Valor) fornecedor.getItemAt(i)).getValor())) {
                    fornecedor.setSelectedIndex(i);
                }
            }
            JComboBox<?> prazo = Teste.achar(cad, JComboBox.class, "ID_PRAZO");
            for (int i = 0; i < prazo.getItemCount(); i++) {
                if (Integer.valueOf(3).equals(((Valor) prazo.getItemAt(i)).getValor())) {
                    prazo.setSelectedIndex(i);
                }
            }
        });
        // Quantity and value are typed in Brazilian format, for example "25,00" is stored as 25.0.
        item(cad, "101.0001", "100", "25,00");
        item(cad, "101.0002", "300", "1,50");
        Teste.agora(() -> Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick());
        assertEquals("2|" + processo + "|2026-03-01|2027-02-28|3|ENTREGA PARCELADA",
                Teste.valor("select ID_FORNECEDOR || '|' || ID_PROCESSO || '|' || INICIO || '|' || TERMINO || '|' || ID_PRAZO || '|' || OBSERVACAO "
                        + "from OBTANIX_ATAREGISTRO where ID_ATAREGISTRO = ? and ID_ORGAO = ? and ID_EXERCICIO = ?", ata, Global.Orgao.id, Global.exercicio));
        assertEquals(2, itens(ata));
        assertEquals(100.0, ((Number) Teste.valor("select QUANTIDADE from OBTANIX_ATAREGISTRO_ITEM where ID_ATAREGISTRO = ? and ID_MATERIAL = ?", ata, PAPEL)).doubleValue());

        // reopened: the balance of paper is its quantity less the 20 the process's purchase took
        AtaRegistroCad aberta = alterar(tela, ata);
        Teste.agora(() -> {
            JTable t = Teste.achar(aberta, JTable.class);
            // Rows come back ordered by material name, pen before paper. The pen balance stays at
            // 300 because no purchase took pens. The paper balance is 100 - 20 = 80.
            assertEquals(Arrays.asList("101.0002", "CANETA ESFEROGRÁFICA AZUL", "300,00", "UNIDADE", "300,00", "1,50"), linha(t, 0));
            assertEquals(Arrays.asList("101.0001", "PAPEL SULFITE A4", "100,00", "RESMA", "80,00", "25,00"), linha(t, 1));
        });
    }

    @Test
    void pedeONumeroDaAtaERecusaUmNumeroEmUso() throws Exception {
        String emUso = ataPorSql(1, CANETA);
        AtaRegistro tela = abrir();
        AtaRegistroCad cad = novaAta(tela);
        // Adding an item before the number is typed triggers the request for a number.
        item(cad, "101.0001", "10", "1,00");
        Teste.esperarMensagem("Favor, informe o número da ata!");
        Teste.agora(() -> texto(cad, "ID_ATAREGISTRO", mascara(emUso)));
        clicar(cad, "Salvar");
        Teste.esperarMensagem("Já existe uma ata cadastrada com esse número! Favor escolha outro.");
        // The rejected save leaves the existing minute as it was: one item, and the only minute of
        // the process.
        assertEquals(1, itens(emUso));
        assertEquals(1, Teste.contar("select count(*) from OBTANIX_ATAREGISTRO where ID_PROCESSO = ?", processo));
    }

    @Test
    void alteraAAtaEUmNovoNumeroLevaOsItens() throws Exception {
        String antiga = ataPorSql(1, PAPEL, CANETA);
        String nova = numeroDeAta();
        AtaRegistro tela = abrir();
        // With nothing selected, Alterar must refuse with "Selecione um item!".
        Teste.agora(() -> grade(tela).clearSelection());
        clicar(tela, "F3 - Alterar");
        Teste.esperarMensagem("Selecione um item!");

        AtaRegistroCad cad = alterar(tela, antiga);
        Teste.agora(() -> {
            assertEquals("01/03/2026", Teste.achar(cad, JTextComponent.class, "INICIO").getText());
            assertEquals("00001 - PAPELARIA CENTRAL LTDA", String.valueOf(Teste.achar(cad, JComboBox.class, "ID_FORNECEDOR").getSelectedItem()));
            texto(cad, "ID_ATAREGISTRO", mascara(nova));
            texto(cad, "TERMINO", "31/12/2026");
        });
        // a unit value from 1.000 on, changed on the first item
        JTable t = Teste.achar(cad, JTable.class);
        Teste.agora(() -> t.setRowSelectionInterval(0, 0));
        clicar(cad, "Alterar");
        // "1.250,00" uses a thousands point and must be stored as 1250.0.
        Teste.agora(() -> t.setValueAt("1.250,00", 0, 5));
        clicar(cad, "Salvar");
        Teste.agora(() -> Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick());
        assertEquals(1250.0, ((Number) Teste.valor("select max(VALOR) from OBTANIX_ATAREGISTRO_ITEM where ID_ATAREGISTRO = ? and ID_ORGAO = ?", nova, Global.Orgao.id)).doubleValue());
        // Saving under a new number moves the header and both items, so the old number keeps
        // nothing.
        assertEquals(0, atas(antiga));
        assertEquals(0, itens(antiga));
        assertEquals(2, itens(nova));
        assertEquals("2026-12-31", String.valueOf(Teste.valor("select TERMINO from OBTANIX_ATAREGISTRO where ID_ATAREGISTRO = ? and ID_ORGAO = ?",
                nova, Global.Orgao.id)));
        Teste.agora(() -> assertTrue(numeros(grade(tela)).contains(mascara(nova))));
    }

    @Test
    void umaFalhaAoSalvarEAvisadaEOFormularioGuardaOsItens() throws Exception {
        String ata = ataPorSql(1, PAPEL);
        AtaRegistro tela = abrir();
        AtaRegistroCad cad = alterar(tela, ata);
        item(cad, "101.0002", "10", "1,00");
        // the observation holds 4000 characters at most
        Teste.agora(() -> {
            // 4001 characters is one over the column's limit, so the save fails. The form must
            // stay open with its rows so a second save can succeed.
            texto(cad, "OBSERVACAO", "X".repeat(4001));
            Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick();
        });
        Teste.esperarMensagem("Falha ao salvar a ata de registro.");
        Teste.agora(() -> {
            assertTrue(cad.isShowing());
            texto(cad, "OBSERVACAO", "ENTREGA PARCELADA");
            Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick();
        });
        // Two items are expected after the retry: the paper already there and the pen added before
        // the failed save.
        assertEquals(2, itens(ata));
    }

    @Test
    void aTeclaDeleteRemoveAsLinhasSelecionadas() throws Exception {
        String ata = ataPorSql(1, PAPEL, CANETA, LAPIS);
        AtaRegistro tela = abrir();
        AtaRegistroCad cad = alterar(tela, ata);
        JTable t = Teste.achar(cad, JTable.class);
        // rows by name: pen, pencil, paper; the first two are removed
        Teste.agora(() -> {
            // The action bound to the Delete key in the table's ancestor input map is run
            // directly, which acts on both selected rows.
            t.setRowSelectionInterval(0, 1);
            t.getActionMap().get(t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))).actionPerformed(null);
            Teste.achar(cad, JButton.class, "Salvar & Fechar").doClick();
        });
        assertEquals(1, itens(ata));
        assertEquals(PAPEL, Teste.valor("select ID_MATERIAL from OBTANIX_ATAREGISTRO_ITEM where ID_ATAREGISTRO = ? and ID_ORGAO = ?", ata, Global.Orgao.id));
    }

    @Test
    void excluiAAtaComOsItens() throws Exception {
        String ata = ataPorSql(1, PAPEL, CANETA);
        AtaRegistro tela = abrir();
        selecionarAta(tela, ata);
        // The next message box is answered with option 1, which keeps the minute. The second box
        // gets Teste's default answer, which deletes it.
        Teste.responder(1);
        clicar(tela, "F5 - Excluir");
        assertEquals(1, atas(ata));

        selecionarAta(tela, ata);
        clicar(tela, "F5 - Excluir");
        assertEquals(Arrays.asList("Deseja exluir a ata de registro?", "Deseja exluir a ata de registro?"), Teste.mensagens);
        assertEquals(0, atas(ata));
        assertEquals(0, itens(ata));
        Teste.agora(() -> assertFalse(numeros(grade(tela)).contains(mascara(ata))));
    }

    @Test
    void umaFalhaAoExcluirEAvisadaENaoApagaOsItens() throws Exception {
        String ata = ataPorSql(1, PAPEL, CANETA);
        AtaRegistro tela = abrir();
        selecionarAta(tela, ata);
        // another session holds the header row: its delete fails when the lock wait runs out
        Connection outra = Teste.pendente("update OBTANIX_ATAREGISTRO set OBSERVACAO = 'EM USO' where ID_ATAREGISTRO = ?", ata);
        clicar(tela, "F5 - Excluir");
        outra.rollback();
        outra.close();
        Teste.esperarMensagem("Falha ao excluir a ata de registro.");
        // What is left open on the screen's connection is committed before counting. This shows
        // that no item was deleted apart from the header.
        Teste.acesso().getEddyConexao().commit();
        assertEquals(1, atas(ata));
        assertEquals(2, itens(ata));
    }

    @Test
    void recusaMaterialRepetidoECancelarDescartaAAtaNova() throws Exception {
        AtaRegistro tela = abrir();
        AtaRegistroCad cad = novaAta(tela);
        String ata = numeroDeAta();
        Teste.agora(() -> texto(cad, "ID_ATAREGISTRO", mascara(ata)));
        item(cad, "101.0001", "10", "1,00");
        // Saving the first item already writes the header row, before "Salvar & Fechar" is
        // pressed.
        assertEquals(1, atas(ata));
        item(cad, "101.0001", "5", "1,00");
        Teste.esperarMensagem("Item já está presente na tabela atual! Verifique.");

        // Cancelar on a new minute deletes the header and the items it wrote, then shows the grid
        // again.
        Teste.agora(() -> Teste.achar(cad, JButton.class, "Cancelar").doClick());
        assertEquals(0, atas(ata));
        assertEquals(0, itens(ata));
        Teste.agora(() -> assertTrue(grade(tela).isShowing()));
    }

    @Test
    void oMesmoNumeroEmOutroOrgaoNaoBarraAAtaNovaNemSomeAoCancelar() throws Exception {
        String ata = numeroDeAta();
        // A minute with the same number under organ '1' must neither block the new minute nor be
        // deleted by Cancelar.
        Teste.executar("insert into OBTANIX_ATAREGISTRO (ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_FORNECEDOR, ID_PROCESSO) values (?, '1', ?, 1, ?)",
                ata, Global.exercicio, processo);
        Teste.executar("insert into OBTANIX_ATAREGISTRO_ITEM (ID_ATAREGISTRO_ITEM, ID_ATAREGISTRO, ID_ORGAO, ID_EXERCICIO, ID_MATERIAL) "
                + "values (gen_id(GEN_ID_ATAREGISTRO_ITEM, 1), ?, '1', ?, ?)", ata, Global.exercicio, PAPEL);
        AtaRegistro tela = abrir();
        AtaRegistroCad cad = novaAta(tela);
        Teste.agora(() -> texto(cad, "ID_ATAREGISTRO", mascara(ata)));
        item(cad, "101.0001", "10", "1,00");
        // No message box appeared, so the number was not treated as in use.
        assertEquals(Arrays.asList(), Teste.mensagens);
        assertEquals(1, atas(ata));

        Teste.agora(() -> Teste.achar(cad, JButton.class, "Cancelar").doClick());
        assertEquals(0, atas(ata));
        assertEquals(1, Teste.contar("select count(*) from OBTANIX_ATAREGISTRO where ID_ATAREGISTRO = ? and ID_ORGAO = '1'", ata));
    }
}
