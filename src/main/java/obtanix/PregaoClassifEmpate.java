/*
 * A dialog that lets the user order suppliers tied in a results table and saves that order as
 * classifications in obtanix_cotacao. The constructor stores the table model, the starting row and
 * a map from rows to supplier ids, then builds the UI. preencherLista collects the run of
 * consecutive rows, from that row on, whose column 1 values are equal. The up and down arrows swap
 * neighbouring entries, keeping the displayed names and the supplier ids in step. Saving writes
 * ranks in list order through the caller's connection, and getIndice reports the run's last row so
 * the caller can skip past it.
 */
package obtanix;

import componente.EddyConnection;
import componente.EddyLinkLabel;
import componente.EddyStatement;
import componente.HotkeyDialog;
import componente.Util;

import eddydata.modelo.tabela.EddyTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class PregaoClassifEmpate extends HotkeyDialog {
	
	private ButtonGroup Group;
	private JList Lista;
	private JButton btnSalvarSair;
	private JLabel jLabel2;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel4;
	private JScrollPane jScrollPane1;
	private JSeparator jSeparator1;
	private JSeparator jSeparator3;
	public EddyLinkLabel lblUp;
	public EddyLinkLabel lblDown;
	private JLabel labTitulo;
	private JLabel lbItem;
	private JPanel pnlCorpo;
	private JRadioButton rdMarca;
	
	/**
	 * Builds a header (north), a body with the supplier list and the up/down arrow labels
	 * (center), and a save button (south), then packs. centralizar_form later replaces the packed
	 * size.
	 */
	private void initComponents() {

		Group = new ButtonGroup();
		rdMarca = new JRadioButton();
		jPanel1 = new JPanel();
		labTitulo = new JLabel();
		jLabel2 = new JLabel();
		jPanel2 = new JPanel();
		jPanel4 = new JPanel();
		btnSalvarSair = new JButton();
		jSeparator3 = new JSeparator();
		pnlCorpo = new JPanel();
		jSeparator1 = new JSeparator();
		jLabel8 = new JLabel();
		jScrollPane1 = new JScrollPane();
		Lista = new JList();
		lblUp = new EddyLinkLabel();
		lblDown = new EddyLinkLabel();
		jLabel9 = new JLabel();
		lbItem = new JLabel();

		Group.add(rdMarca);
		rdMarca.setSelected(true);
		rdMarca.setText("Marca");
		rdMarca.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		rdMarca.setMargin(new Insets(0, 0, 0, 0));
		rdMarca.setOpaque(false);

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Empate");

		jPanel1.setBackground(new Color(250, 250, 255));
		jPanel1.setPreferredSize(new Dimension(100, 65));

		labTitulo.setFont(new Font("Bitstream Vera Sans", 1, 12));
		labTitulo.setText("SITUAÇÃO DE EMPATE");

		jLabel2.setFont(new Font("Bitstream Vera Sans", 0, 11));
		jLabel2
				.setText("Selecione, por meio de sorteio, a classificação dos fornecedores abaixo:");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(jLabel2)
														.add(
																GroupLayout.TRAILING,
																labTitulo,
																GroupLayout.DEFAULT_SIZE,
																352,
																Short.MAX_VALUE))
										.addContainerGap()));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.add(labTitulo,
												GroupLayout.PREFERRED_SIZE, 26,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.RELATED).add(
												jLabel2).addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));

		getContentPane().add(jPanel1, BorderLayout.NORTH);

		jPanel2.setPreferredSize(new Dimension(100, 50));
		jPanel2.setLayout(new BorderLayout());

		jPanel4.setBackground(new Color(237, 237, 237));
		jPanel4.setOpaque(false);

		btnSalvarSair.setFont(new Font("Bitstream Vera Sans", 0, 11));
		btnSalvarSair.setMnemonic('O');
		btnSalvarSair.setText("F6 - Salvar e sair");
		// Clicking the button saves the order and closes the dialog.
		btnSalvarSair.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSalvarSairActionPerformed(evt);
			}
		});

		jSeparator3.setBackground(new Color(238, 238, 238));
		jSeparator3.setForeground(new Color(183, 206, 228));

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout
				.setHorizontalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								jPanel4Layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																jSeparator3,
																GroupLayout.DEFAULT_SIZE,
																362,
																Short.MAX_VALUE)
														.add(
																jPanel4Layout
																		.createSequentialGroup()
																		.add(
																				btnSalvarSair)
																		.addContainerGap(
																				247,
																				Short.MAX_VALUE)))));
		jPanel4Layout
				.setVerticalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								jPanel4Layout
										.createSequentialGroup()
										.add(jSeparator3,
												GroupLayout.PREFERRED_SIZE, 10,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.RELATED).add(
												btnSalvarSair,
												GroupLayout.DEFAULT_SIZE, 24,
												Short.MAX_VALUE).add(10, 10, 10)));
		jPanel2.add(jPanel4, BorderLayout.CENTER);

		getContentPane().add(jPanel2, BorderLayout.SOUTH);

		pnlCorpo.setBackground(new Color(250, 250, 255));

		jSeparator1.setBackground(new Color(239, 243, 231));
		jSeparator1.setForeground(new Color(183, 206, 228));

		jLabel8.setFont(new Font("Bitstream Vera Sans", 0, 11));
		jLabel8.setText("Fornecedores:");

		Lista.setFont(new Font("Bitstream Vera Sans", 0, 12));
		jScrollPane1.setViewportView(Lista);

		lblUp.setBackground(new Color(255, 255, 255));
		lblUp.setIcon(new ImageIcon(getClass().getResource(
				"/img/seta_acima_16.png")));
		lblUp.setFont(new Font("Dialog", 1, 11));
		lblUp.setName("FORNECEDOR");
		lblUp.setOpaque(false);
		// The arrow labels act as buttons that move the selected supplier up or down one place.
		lblUp.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				lblUpMouseClicked(evt);
			}
		});

		lblDown.setBackground(new Color(255, 255, 255));
		lblDown.setIcon(new ImageIcon(getClass().getResource(
				"/img/seta_baixo_16.png")));
		lblDown.setFont(new Font("Dialog", 1, 11));
		lblDown.setName("FORNECEDOR");
		lblDown.setOpaque(false);
		lblDown.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				lblDownMouseClicked(evt);
			}
		});

		jLabel9.setFont(new Font("Bitstream Vera Sans", 0, 11));
		jLabel9.setText("ITEM:");

		lbItem.setFont(new Font("Bitstream Vera Sans", 1, 11));
		lbItem.setForeground(new Color(102, 0, 0));
		lbItem.setText("ITEM:");

		GroupLayout pnlCorpoLayout = new GroupLayout(pnlCorpo);
		pnlCorpo.setLayout(pnlCorpoLayout);
		pnlCorpoLayout
				.setHorizontalGroup(pnlCorpoLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								pnlCorpoLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												pnlCorpoLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																pnlCorpoLayout
																		.createSequentialGroup()
																		.add(
																				jLabel9)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lbItem,
																				GroupLayout.DEFAULT_SIZE,
																				299,
																				Short.MAX_VALUE))
														.add(jLabel8)
														.add(
																jScrollPane1,
																GroupLayout.DEFAULT_SIZE,
																330,
																Short.MAX_VALUE))
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(
												pnlCorpoLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																lblUp,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.add(
																lblDown,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap())
						.add(jSeparator1,
								GroupLayout.DEFAULT_SIZE,
								372, Short.MAX_VALUE));
		pnlCorpoLayout
				.setVerticalGroup(pnlCorpoLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								pnlCorpoLayout
										.createSequentialGroup()
										.add(jSeparator1,
												GroupLayout.PREFERRED_SIZE, 2,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(
												pnlCorpoLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																pnlCorpoLayout
																		.createSequentialGroup()
																		.add(
																				pnlCorpoLayout
																						.createParallelGroup(
																								GroupLayout.BASELINE)
																						.add(
																								jLabel9)
																						.add(
																								lbItem))
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				jLabel8)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				jScrollPane1,
																				GroupLayout.DEFAULT_SIZE,
																				143,
																				Short.MAX_VALUE)
																		.addContainerGap())
														.add(
																GroupLayout.TRAILING,
																pnlCorpoLayout
																		.createSequentialGroup()
																		.add(
																				lblUp,
																				GroupLayout.PREFERRED_SIZE,
																				25,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lblDown,
																				GroupLayout.PREFERRED_SIZE,
																				30,
																				GroupLayout.PREFERRED_SIZE)
																		.add(
																				58,
																				58,
																				58)))));

		getContentPane().add(pnlCorpo, BorderLayout.CENTER);

		pack();
	}

	private void lblDownMouseClicked(MouseEvent evt) {
		// Down is allowed only when an entry is selected and it is not the last, so
		// AtualizaLista(1) never reads past vetor. For example, with 3 entries, index 2 is
		// refused.
		if (Lista.getSelectedIndex() >= 0 && Lista.getSelectedIndex() < vetor.length - 1) {
			AtualizaLista(1);
		}
	}

	private void lblUpMouseClicked(MouseEvent evt) {
		// Up is allowed only from index 1 on. An index of -1, meaning no selection, is refused
		// too.
		if (Lista.getSelectedIndex() > 0) {
			AtualizaLista(-1);
		}
	}

	/**
	 * Position i in the list gets rank indice + i + 1. For example, a tie starting at model row 4
	 * with three suppliers writes 5, 6 and 7 in the order shown. id_processo is concatenated as
	 * is, so the caller passes it as an SQL literal. No commit happens here; the caller owns
	 * transacao.
	 */
	private void btnSalvarSairActionPerformed(ActionEvent evt) {
		for (int i = 0; i < vetor.length; i++) {
			String sql = "update obtanix_cotacao set classificacao="
					+ (indice + i + 1) + " where ID_PROCESSO = " + id_processo
					+ " and ID_MODALIDADE = " + id_modalidade + " and ID_ORGAO = "
					+ Util.quotarStr(Global.Orgao.id) + " and ID_EXERCICIO = "
					+ Global.exercicio + " and ID_PROCESSO_ITEM=" + id_item
					+ " and ID_FORNECEDOR=" + indice_lista.get(i);
			try (EddyStatement s = new EddyStatement(transacao, transacao.getSgbd())) {
				s.executeUpdate(sql);
				s.close();
				System.out.println(sql);
			} catch (Exception e) {
				// On the first failure the dialog stays open. Updates already run for earlier
				// positions stay in the caller's transaction.
				Util.erro("Falha ao salvar a classificação!", e);
				return;
			}
		}
		fechar();
	}

	@Override
	protected void eventoF5() {
		// F5 closes without writing anything.
		fechar();
	}
	
	@Override
	protected void eventoF6() {
		
	}
	
	/**
	 * The local indice is the selected list position, not the field indice, which is a table row.
	 * The target entry and its supplier id are saved before being overwritten, so both vetor and
	 * indice_lista swap the same two positions. For example, with the selection at 1 and parametro
	 * -1, entries 0 and 1 are swapped in both, and the selection moves to 0.
	 */
	private void AtualizaLista(int parametro) {
		int indice = Lista.getSelectedIndex();
		String aux = vetor[indice + parametro];

		vetor[indice + parametro] = vetor[indice];
		vetor[indice] = aux;
		int aux_hash = (Integer) indice_lista.get(indice + parametro);

		// troca a ordem dos valores da hash
		indice_lista.remove(indice + parametro);
		// indice_lista.get(indice) is read before key indice is removed, so the selected entry's
		// id moves to the target position.
		indice_lista.put(indice + parametro, indice_lista.get(indice));
		indice_lista.remove(indice);
		indice_lista.put(indice, aux_hash);

		Lista.setListData(vetor);
		// The selection follows the moved entry, so repeated clicks keep moving the same supplier.
		Lista.setSelectedIndex(indice + parametro);
	}
	
	/**
	 * Maps a list position (Integer) to that supplier's id. It is kept in step with vetor by
	 * AtualizaLista and read by the save loop.
	 */
	private Hashtable indice_lista = new Hashtable();
	/**
	 * Supplier names in their current displayed order, taken from column 0 of the tied rows.
	 */
	private String[] vetor;
	private EddyTableModel eddyModel;
	/**
	 * The table row (0-based) where the tie starts. Ranks and getIndice are counted from it.
	 */
	private int indice;
	/**
	 * Supplied by the caller. Maps a table row to the supplier id at that row.
	 */
	private Hashtable indice_fornecedores;
	private int id_item;
	private String id_processo;
	private int id_modalidade;
	private EddyConnection transacao;
		
	/**
	 * initComponents must run before preencherLista and the lbItem update, because it creates
	 * Lista and lbItem. j is the first tied row, and the row after it must exist for
	 * preencherLista's first read.
	 */
	public PregaoClassifEmpate(EddyConnection transacao, EddyTableModel eddyModel, int j, Hashtable indice_fornecedores, String item, int id_item, String id_processo, int id_modalidade) {
		super(null, true);
		
		this.transacao = transacao;
		this.eddyModel = eddyModel;
		this.indice = j;
		this.indice_fornecedores = indice_fornecedores;
		this.id_item = id_item;
		this.id_processo = id_processo;
		this.id_modalidade = id_modalidade;
		
		initComponents();
		centralizar_form();
		preencherLista();
		lbItem.setText(new String(item));
	}

	public int getIndice() {
		// The table row of the last tied supplier. For example, a tie starting at row 3 with three
		// suppliers gives 5.
		return indice + vetor.length - 1;
	}
	
	/**
	 * Column 1 holds the tie key and column 0 the name shown. The scan adds row aux whenever its
	 * value matches the one read before. Because s2 re-reads the same row after aux moves on, each
	 * row is compared with the previous one. For example, with values A, A, A, B from row indice
	 * on, rows indice to indice+2 are gathered. If row indice+1 already differs, the list stays
	 * empty.
	 */
	private void preencherLista() {

		String s1 = eddyModel.getValueAt(indice, 1).toString();
		String s2 = eddyModel.getValueAt(indice + 1, 1).toString();

		int i = 0;
		Vector v = new Vector();
		int aux = indice;

		while (s1.equals(s2)) {
			v.add(eddyModel.getValueAt(aux, 0).toString());
			indice_lista.put(i++, indice_fornecedores.get(aux++));
			s1 = s2;
			// Reading past the last row throws. The catch stops the scan, so a tie that reaches
			// the table's end finishes instead of failing.
			try {
				s2 = eddyModel.getValueAt(aux, 1).toString();
			} catch (Exception e) {
				s2 = "";
			}
		}

		// The Vector is copied into an array in the same order, because setListData and
		// AtualizaLista work on vetor by index.
		vetor = new String[v.size()];
		aux = 0;
		while (!v.isEmpty()) {
			vetor[aux++] = v.get(0).toString();
			v.removeElementAt(0);
		}

		Lista.setListData(vetor);
	}

	private void fechar() {
		this.dispose();
	}

	public void centralizar_form() {
		// The dialog is fixed at 480x320 and centred. On a 1920x1080 screen, for example, x =
		// (1920-480)/2 = 720 and y = (1080-320)/2 = 380.
		this.setSize(480, 320);
		Dimension dimension = this.getToolkit().getScreenSize();
		int x = (int) ((dimension.getWidth() - this.getSize().getWidth()) / 2);
		int y = (int) ((dimension.getHeight() - this.getSize().getHeight()) / 2);
		this.setLocation(x, y);
	}
}
