/*
 * Working stand-in for the framework library's componente.Util, which no registry serves.
 * Written from its callers: SQL literals, pt-BR numbers and dd/MM/yyyy dates, masks and the
 * standard message boxes.
 */
package componente;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class Util {

    private static final DecimalFormatSymbols BR = new DecimalFormatSymbols(new Locale("pt", "BR"));

    /** 'text' with inner quotes doubled; null stays SQL null and a quoted value is kept. */
    public static String quotarStr(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s;
        }
        return "'" + s.replace("'", "''") + "'";
    }

    public static String parseSqlStr(Object o) {
        String s = extrairStr(o).trim();
        return s.equals("") ? null : quotarStr(s);
    }

    public static String parseSqlDate(java.util.Date d, String sgbd) {
        if (d == null) {
            return "null";
        }
        return "'" + new SimpleDateFormat("sqlserver".equals(sgbd) ? "yyyyMMdd" : "yyyy-MM-dd").format(d) + "'";
    }

    /** A dd/MM/yyyy text as a SQL date literal. */
    public static String parseSqlDate(String data, String sgbd) {
        try {
            return parseSqlDate(new SimpleDateFormat("dd/MM/yyyy").parse(data.trim()), sgbd);
        } catch (Exception e) {
            return "null";
        }
    }

    public static String parseSqlToBrDate(java.util.Date d) {
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    /** A JDBC date text (yyyy-MM-dd, possibly followed by a time) as dd/MM/yyyy. */
    public static String parseSqlToBrDate(String s) {
        if (s == null || s.length() < 10) {
            return "";
        }
        return s.substring(8, 10) + "/" + s.substring(5, 7) + "/" + s.substring(0, 4);
    }

    public static String parseSqlToBrTime(java.sql.Time t) {
        return t == null ? "" : new SimpleDateFormat("HH:mm:ss").format(t);
    }

    public static String parseSqlToBrFloat(double v) {
        return formatarDecimal("#,##0.00##", v);
    }

    /** "1.234,56" and plain "1234.56" both give 1234.56; blank or bad text throws. */
    public static double parseBrStrToDouble(String s) {
        s = s.trim();
        if (s.contains(",")) {
            s = s.replace(".", "").replace(",", ".");
        }
        return Double.parseDouble(s);
    }

    public static String formatarDecimal(String padrao, Object valor) {
        if (valor == null) {
            return "";
        }
        return new DecimalFormat(padrao, BR).format(valor);
    }

    /** Cuts v toward zero to the given decimals, ignoring binary noise below 1e-8. */
    public static double truncarValor(double v, int casas) {
        return new BigDecimal(v).setScale(8, RoundingMode.HALF_UP).setScale(casas, RoundingMode.DOWN).doubleValue();
    }

    /** Fills each # of the mask with the next character of the value. */
    public static String mascarar(String mascara, String valor) {
        if (valor == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int j = 0;
        for (int i = 0; i < mascara.length() && j < valor.length(); i++) {
            char m = mascara.charAt(i);
            sb.append(m == '#' ? valor.charAt(j++) : m);
        }
        return sb.append(valor.substring(j)).toString();
    }

    /** Removes the mask's literal characters from the text. */
    public static String desmascarar(String mascara, String texto) {
        StringBuilder sb = new StringBuilder();
        for (char c : extrairStr(texto).toCharArray()) {
            if (c == '#' || mascara.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String extrairStr(Object o) {
        return o == null ? "" : o.toString();
    }

    public static int extrairInteiro(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(extrairStr(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void mensagemAlerta(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Atenção", JOptionPane.WARNING_MESSAGE);
    }

    public static void mensagemErro(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Erro", JOptionPane.ERROR_MESSAGE);
    }

    public static void mensagemInformacao(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Informação", JOptionPane.INFORMATION_MESSAGE);
    }

    public static boolean confirmado(String msg) {
        return JOptionPane.showConfirmDialog(null, msg, "Confirmação", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void erro(String msg, Throwable e) {
        e.printStackTrace();
        mensagemErro(msg + "\n" + e.getMessage());
    }

    /** Clears the text fields and combo selections inside the container; tables are kept. */
    public static void limparCampos(Container c) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JTextComponent) {
                ((JTextComponent) comp).setText("");
            } else if (comp instanceof JComboBox) {
                ((JComboBox) comp).setSelectedIndex(-1);
            } else if (comp instanceof Container && !(comp instanceof javax.swing.JTable)) {
                limparCampos((Container) comp);
            }
        }
    }

    /** Selects the combo item whose getValor() (or text) equals the code. */
    public static void buscarItemCombo(String codigo, JComboBox combo) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object item = combo.getItemAt(i);
            Object valor = item;
            try {
                valor = item.getClass().getMethod("getValor").invoke(item);
            } catch (Exception e) {
                // an item without getValor is compared by its text
            }
            if (extrairStr(valor).equals(codigo)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
