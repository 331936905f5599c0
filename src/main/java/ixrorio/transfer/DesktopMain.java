/*
 * Starts a desktop window that shows the link token from a Bridge and lets the user copy it, open
 * it in a browser, or stop the process. When the Bridge asks for a pick, a Swing file chooser runs
 * on the event thread. A background thread then walks the chosen files and folders with collect
 * into LocalSource entries and passes them to the Bridge, or reports the failure through
 * selectionFailed. The static bridge field is shared by the picker callback and the window
 * buttons, so main assigns it before start and before building the window.
 */
package ixrorio.transfer;

import java.awt.ComponentOrientation;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class DesktopMain {
    /**
     * Set once in main; the picker callback and the button listeners read it later, so they depend
     * on main having assigned it before any of them fire.
     */
    static Bridge bridge;
    /**
     * Exposes one local file as a source: its file name, the slash-joined path built by collect,
     * its current length, and a stream that starts at a byte offset.
     */
    public static final class LocalSource implements MetadataReader.Source {
        private final File f;
        private final String rel;
        public LocalSource(File f, String rel) {
            this.f = f;
            this.rel = rel;
        }
        @Override
        public String name() {
            return f.getName();
        }
        @Override
        public String relative() {
            return rel;
        }
        @Override
        public long size() {
            // Read on every call, so it gives the file's length at that moment.
            return f.length();
        }
        @Override
        public InputStream open(long from) throws Exception {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            raf.seek(from);
            return new InputStream() {
                public int read() throws IOException {
                    return raf.read();
                }
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return raf.read(buffer, offset, length);
                }
                public void close() throws IOException {
                    raf.close();
                }
            };
        }
    }
    /**
     * Walks file depth-first and appends one LocalSource per regular file, with rel holding the
     * path from the chosen root joined by slashes. For example, picking folder Game that holds
     * data/a.pak gives Game/data/a.pak. Symbolic links are skipped entirely, and entries that are
     * neither files nor directories are ignored.
     */
    static void collect(File file, String rel, List<MetadataReader.Source> output) throws Exception {
        // Counts the slash-separated names in rel, so a path deeper than 64 names aborts the whole
        // walk with an exception.
        if (rel.split("/").length > 64)
            throw new IOException("المجلد عميق جداً");
        // Checked before each entry, so once 100000 files are collected the next visit throws
        // instead of cutting the list short.
        if (output.size() >= 100000)
            throw new IOException("المجلد يحتوي أكثر من 100 ألف ملف");
        if (java.nio.file.Files.isSymbolicLink(file.toPath()))
            return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when the directory cannot be read, and that fails the whole
            // selection instead of silently leaving the folder out.
            if (children == null)
                throw new IOException("تعذرت قراءة المجلد");
            for (File child : children)
                collect(child, rel + "/" + child.getName(), output);
        } else if (file.isFile())
            output.add(new LocalSource(file, rel));
    }
    /**
     * The bridge is started before the window is built because the token field and the buttons
     * read bridge.token() right away.
     */
    public static void main(String[] arguments) throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        bridge = new Bridge(new Bridge.Picker() {
            public void pick(boolean folder) {
                // The chooser is a Swing component, so it is shown through invokeLater on the
                // event thread, whatever thread calls pick.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            bridge.pickerLaunched();
                            JFileChooser chooser = new JFileChooser();
                            chooser.setDialogTitle(folder ? "حدد مجلد اللعبة كاملاً" : "حدد ملفات الألعاب");
                            chooser.setFileSelectionMode(folder ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
                            chooser.setMultiSelectionEnabled(true);
                            // Any result other than approve, including closing the dialog, is
                            // reported to the bridge as a cancelled selection.
                            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                                bridge.selectionFailed("تم إلغاء اختيار الملفات");
                                return;
                            }
                            final File[] selected = chooser.getSelectedFiles();
                            // The walk can touch many files, so it runs on its own named thread to
                            // keep the event thread responsive. Sources reach the bridge only if
                            // every selected root is walked without error.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        ArrayList<MetadataReader.Source> sources = new ArrayList<MetadataReader.Source>();
                                        // Each root's relative path begins with its own name, so
                                        // two chosen folders keep separate prefixes.
                                        for (File file : selected)
                                            collect(file, file.getName(), sources);
                                        bridge.addSources(sources);
                                    } catch (Exception exception) {
                                        bridge.selectionFailed(Bridge.error(exception));
                                    }
                                }
                            }, "ixrorio-metadata").start();
                        } catch (Exception exception) {
                            bridge.selectionFailed("تعذر فتح نافذة الملفات");
                        }
                    }
                });
            }
        }, Boolean.getBoolean("ixrorio.testMode"));
        bridge.start();
        JFrame frame = new JFrame("ixrorio — مساعد نقل الألعاب");
        // Closing the window does nothing by itself; windowClosing below sends the close through
        // the stop button's confirmation instead.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setSize(610, 360);
        frame.setLocationRelativeTo(null);
        // Right-to-left orientation matches the Arabic labels.
        frame.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        JPanel page = new JPanel();
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
        page.setBorder(BorderFactory.createEmptyBorder(25, 28, 25, 28));
        JLabel title = new JLabel("مساعد نقل الألعاب — ixrorio");
        title.setFont(new Font("Dialog", Font.BOLD, 22));
        page.add(title);
        page.add(Box.createVerticalStrut(16));
        page.add(new JLabel("اترك هذه النافذة مفتوحة أثناء النقل داخل الشبكة المحلية."));
        page.add(Box.createVerticalStrut(12));
        final JTextField code = new JTextField(bridge.token());
        code.setEditable(false);
        code.setMaximumSize(new Dimension(540, 42));
        code.setFont(new Font("Monospaced", Font.PLAIN, 17));
        page.add(new JLabel("رمز الربط المحلي:"));
        page.add(code);
        page.add(Box.createVerticalStrut(14));
        JButton copy = new JButton("نسخ رمز الربط");
        copy.addActionListener(ev -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(bridge.token()), null));
        page.add(copy);
        page.add(Box.createVerticalStrut(8));
        JButton open = new JButton("افتح قسم نقل الألعاب في الموقع");
        open.addActionListener(ev -> {
            try {
                // Puts the token in the page address after the hash. If the browser cannot be
                // launched, a dialog tells the user to open the page and paste the token.
                Desktop.getDesktop().browse(new URI("https://games-transfer.example/transfer#bridge=" + bridge.token()));
            } catch (Exception exception) {
                JOptionPane.showMessageDialog(frame, "افتح https://games-transfer.example/transfer والصق رمز الربط");
            }
        });
        page.add(open);
        page.add(Box.createVerticalStrut(12));
        final JButton stop = new JButton("إيقاف المساعد وإغلاقه");
        stop.addActionListener(ev -> {
            if (JOptionPane.showConfirmDialog(frame, "سيؤدي الإغلاق إلى إيقاف النقل الجاري. هل تريد المتابعة؟",
                                              "إيقاف المساعد", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Closes the bridge before disposing the window and exiting; answering no leaves
                // everything running.
                bridge.close();
                frame.dispose();
                System.exit(0);
            }
        });
        page.add(stop);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                stop.doClick();
            }
        });
        frame.setContentPane(page);
        frame.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        frame.setVisible(true);
    }
}
