/*
 * Records usage events of the desktop program in a local queue file of one event per line and
 * posts them in batches to a configured HTTP endpoint, all on one low-priority daemon thread.
 * iniciar builds the single instance only when the jar's folder holds a complete configuration,
 * then queues abrir, which loads or creates the per-user install identity and logs start and
 * version-change events. pronto and falha are called from the rest of the program and hand their
 * work to that same thread, where the mutable state fields are used. Every read or write of the
 * queue and state files runs inside comTrava, a file lock in the user folder, and failed sends are
 * retried on a fixed backoff schedule.
 */
package com.ralranor.sweethome3d;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Medição de uso do aplicativo: registra eventos numa fila local e os envia em lotes,
 * com a referência de aquisição apenas quando a primeira abertura fica pronta.
 */
final class MedicaoAplicativo {
  static final String ARQUIVO_CONFIGURACAO = "medicao.properties";
  static final String ARQUIVO_REFERENCIA = "aquisicao.ref";
  
  private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");
  private static final int MAX_LINHAS = 500;
  private static final long MAX_BYTES = 256L * 1024L;
  /**
   * Events older than this are dropped when the queue is rewritten: 45 × 24 × 60 × 60 × 1000 =
   * 3,888,000,000 ms.
   */
  private static final long VALIDADE_MS = 45L * 24L * 60L * 60L * 1000L;
  /**
   * Batch limits used by proximoLote; the byte limit counts UTF-8 bytes plus one per line.
   */
  private static final int EVENTOS_POR_LOTE = 50;
  private static final int BYTES_POR_LOTE = 6500;
  private static final int CONEXAO_MS = 5000;
  private static final int LEITURA_MS = 10000;
  
  /**
   * Delays for successive retries (30 s, 2 min, 10 min, 30 min), indexed by tentativas; after the
   * fourth no retry is scheduled until enviarAgora resets the counter.
   */
  private static final long[] ESPERAS_MS = {30000L, 120000L, 600000L, 1800000L};
  /**
   * How long comTrava polls for the lock before skipping its task.
   */
  private static final long ESPERA_TRAVA_MS = 3000L;
  /**
   * Group 1 is everything before "--mtr-", group 2 a 26-character code of lowercase letters and
   * digits 2 to 7; an optional " (n)" copy suffix before the extension is accepted.
   */
  private static final Pattern NOME_PACOTE = Pattern.compile(
      "^Zavia-(.+)--mtr-([a-z2-7]{26})(?: ?\\(\\d+\\))?\\.(?:exe|zip|tar\\.gz)$");
  /**
   * Applied to group 1 of NOME_PACOTE: strips platform, architecture and optional "-setup",
   * leaving the version in group 1.
   */
  private static final Pattern NOME_PACOTE_ESPERA = Pattern.compile(
      "^(.+)-(?:windows|macos|linux)-(?:x64|arm64)(?:-setup)?$");
  /**
   * Volatile because iniciar writes it on the caller's thread while pronto and falha read it from
   * others; null means measurement is off.
   */
  private static volatile MedicaoAplicativo instancia;
  
  private final ScheduledExecutorService fila;
  private final Properties configuracao;
  private final File pastaPrograma;
  private final Callable<File> pastaUsuario;
  /**
   * Captured at construction so app_pronto can report how long startup took.
   */
  private final long inicioMs = System.currentTimeMillis();
  /**
   * One random id per run, attached to every event.
   */
  private final String sessao = UUID.randomUUID().toString();
  /**
   * Ensures app_pronto is recorded at most once per run.
   */
  private final AtomicBoolean prontoRegistrado = new AtomicBoolean();
  /**
   * pasta and estado stay null when abrir fails; every method needing them checks and returns
   * early.
   */
  private File pasta;
  private Properties estado;
  private boolean primeiraAbertura;
  /**
   * Index into ESPERAS_MS; envioAgendado keeps more than one retry from being scheduled at a time.
   */
  private int tentativas;
  private boolean envioAgendado;
  
  /**
   * Unit of file work run under the lock; its IOException is swallowed by comTrava.
   */
  private interface Tarefa {
    void executar() throws IOException;
  }
  
  private MedicaoAplicativo(Properties configuracao, File pastaPrograma, Callable<File> pastaUsuario) {
    this.configuracao = configuracao;
    this.pastaPrograma = pastaPrograma;
    this.pastaUsuario = pastaUsuario;
    // A single thread runs tasks in submission order, so abrir finishes before any registrarPronto
    // or falha task queued after it; daemon so it never keeps the JVM alive.
    this.fila = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable tarefa) {
          Thread thread = new Thread(tarefa, "Zavia-medicao");
          thread.setDaemon(true);
          thread.setPriority(Thread.MIN_PRIORITY);
          return thread;
        }
      });
  }
  
  static void iniciar(final Callable<File> pastaUsuario) {
    try {
      // When programa is null, new File(null, name) names the file relative to the working
      // directory; the null check below still stops startup.
      File programa = localizarPrograma();
      Properties configuracao = lerPropriedades(new File(programa, ARQUIVO_CONFIGURACAO));
      // Any missing key, or an endpoint rejected by enderecoAceito, leaves measurement off for the
      // run.
      if (programa == null || !enderecoAceito(configuracao.getProperty("endpoint", ""))
          || configuracao.getProperty("site", "").length() == 0
          || configuracao.getProperty("aplicativo", "").length() == 0
          || configuracao.getProperty("versao", "").length() == 0) {
        return;
      }
      final MedicaoAplicativo medicao = new MedicaoAplicativo(configuracao, programa, pastaUsuario);
      // Published before abrir runs, so pronto or falha calls arriving early queue behind abrir on
      // the worker thread.
      instancia = medicao;
      medicao.executar(new Runnable() {
          public void run() {
            medicao.abrir();
          }
        });
    } catch (Throwable erro) {
      // Any setup error disables measurement rather than reaching the caller.
      instancia = null;
    }
  }
  
  /**
   * The first check spares a posting to the event thread; the compareAndSet there guarantees only
   * one registrarPronto is queued even if pronto is called repeatedly before it runs.
   */
  static void pronto() {
    final MedicaoAplicativo medicao = instancia;
    if (medicao == null || medicao.prontoRegistrado.get()) {
      return;
    }
    try {
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            if (medicao.prontoRegistrado.compareAndSet(false, true)) {
              medicao.executar(new Runnable() {
                  public void run() {
                    medicao.registrarPronto();
                  }
                });
            }
          }
        });
    } catch (Throwable ignorado) {
    }
  }
  
  /**
   * Records only the exception class name with the step label, then sends immediately.
   */
  static void falha(final String etapa, Throwable erro) {
    final MedicaoAplicativo medicao = instancia;
    if (medicao == null || erro == null) {
      return;
    }
    final String classe = erro.getClass().getName();
    medicao.executar(new Runnable() {
        public void run() {
          medicao.registrar("app_falha",
              "\"etapa\":" + texto(etapa) + ",\"classe\":" + texto(classe));
          medicao.enviarAgora();
        }
      });
  }
  
  /**
   * Wraps each task so no exception escapes, and ignores rejection if the executor no longer
   * accepts work.
   */
  private void executar(final Runnable tarefa) {
    try {
      fila.execute(new Runnable() {
          public void run() {
            try {
              tarefa.run();
            } catch (Throwable ignorado) {
              // A medição nunca interfere no uso principal do aplicativo.
            }
          }
        });
    } catch (Throwable ignorado) {
    }
  }
  
  /**
   * Scans the class path for the jar named below and returns its folder, or null when the program
   * runs from elsewhere.
   */
  private static File localizarPrograma() {
    for (String item : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
      File arquivo = new File(item).getAbsoluteFile();
      if (arquivo.getName().equalsIgnoreCase("Zavia.jar")) {
        return arquivo.getParentFile();
      }
    }
    return null;
  }
  
  static boolean enderecoAceito(String endereco) {
    try {
      java.net.URL url = new java.net.URL(endereco);
      if ("https".equals(url.getProtocol())) {
        return url.getHost().length() > 0;
      }
      return "http".equals(url.getProtocol())
          && java.net.InetAddress.getByName(url.getHost()).isLoopbackAddress();
    } catch (IOException erro) {
      return false;
    }
  }
  
  /**
   * A missing file gives empty properties rather than an error.
   */
  private static Properties lerPropriedades(File arquivo) throws IOException {
    Properties resultado = new Properties();
    if (arquivo.isFile()) {
      java.io.InputStream entrada = new FileInputStream(arquivo);
      try {
        resultado.load(entrada);
      } finally {
        entrada.close();
      }
    }
    return resultado;
  }
  
  private void abrir() {
    try {
      this.pasta = new File(this.pastaUsuario.call(), "medicao");
    } catch (Exception erro) {
      return;
    }
    if (!this.pasta.isDirectory() && !this.pasta.mkdirs()) {
      return;
    }
    final boolean[] novo = new boolean[1];
    comTrava(new Tarefa() {
        public void executar() throws IOException {
          File arquivo = new File(pasta, "estado.properties");
          estado = lerPropriedades(arquivo);
          // Creates a new identity when either key is missing: a random UUID and a 32-byte random
          // secret encoded by base64Url into 43 characters.
          if (estado.getProperty("instalacao") == null
              || estado.getProperty("credencial") == null) {
            byte[] segredo = new byte[32];
            new SecureRandom().nextBytes(segredo);
            estado.setProperty("instalacao", UUID.randomUUID().toString());
            estado.setProperty("credencial", base64Url(segredo));
            novo[0] = true;
            gravarEstado();
          }
        }
      });
    // estado is null when the lock was not obtained or the read failed; nothing is recorded this
    // run.
    if (this.estado == null) {
      return;
    }
    // Stays true on every run until registrarPronto stores primeira_registrada=1.
    this.primeiraAbertura = !"1".equals(this.estado.getProperty("primeira_registrada"));
    registrar("app_inicio", "");
    String versaoAtual = this.configuracao.getProperty("versao");
    String versaoAnterior = this.estado.getProperty("versao");
    // The update event needs a stored earlier version, so a fresh install only stores its version
    // without logging an update.
    if (versaoAnterior != null && !versaoAnterior.equals(versaoAtual)) {
      registrar("app_atualizado", "\"versao_anterior\":" + texto(versaoAnterior));
    }
    // versaoAtual is non-null because iniciar required the key.
    if (!versaoAtual.equals(versaoAnterior)) {
      this.estado.setProperty("versao", versaoAtual);
      gravarEstadoSeguro();
    }
    enviarAgora();
  }
  
  /**
   * Reports startup time measured from construction; on first opening it also attaches the
   * acquisition reference, and the flag is stored after the event so a failed write lets the next
   * run retry.
   */
  private void registrarPronto() {
    if (this.estado == null) {
      return;
    }
    StringBuilder atributos = new StringBuilder(
        "\"primeira\":" + this.primeiraAbertura
        + ",\"tempo_inicio_ms\":" + Math.max(0L, System.currentTimeMillis() - this.inicioMs));
    if (this.primeiraAbertura) {
      String[] referencia = localizarReferencia();
      if (referencia != null) {
        atributos.append(",\"ref\":").append(texto(referencia[0]))
            .append(",\"ref_canal\":").append(texto(referencia[1]));
      }
    }
    registrar("app_pronto", atributos.toString());
    if (this.primeiraAbertura) {
      this.estado.setProperty("primeira_registrada", "1");
      gravarEstadoSeguro();
    }
    enviarAgora();
  }
  
  /**
   * Search order: aquisicao.ref beside the program (under 512 bytes, trimmed and matched like a
   * file name), then the parent and grandparent of the program folder, then the user's Downloads
   * folder. Returns code and channel, or null; macOS is skipped entirely.
   */
  String[] localizarReferencia() {
    if (System.getProperty("os.name", "").startsWith("Mac OS X")) {
      return null;
    }
    File junto = new File(this.pastaPrograma, ARQUIVO_REFERENCIA);
    if (junto.isFile() && junto.length() < 512L) {
      try {
        String codigo = referenciaDoNome(
            new String(java.nio.file.Files.readAllBytes(junto.toPath()), UTF8).trim(),
            this.configuracao.getProperty("versao"));
        if (codigo != null) {
          return new String[] {codigo, "instalador"};
        }
      } catch (IOException ignorado) {
        // A read error ends the whole search instead of falling through to the folder scans.
        return null;
      }
    }
    File pastaInstalacao = this.pastaPrograma.getParentFile();
    // pastaInstalacao may be null at a filesystem root; referenciaNaPasta returns null for null
    // folders.
    for (File pasta : new File[] {pastaInstalacao,
        pastaInstalacao != null ? pastaInstalacao.getParentFile() : null}) {
      String codigo = referenciaNaPasta(pasta);
      if (codigo != null) {
        return new String[] {codigo, "arquivo_vizinho"};
      }
    }
    String codigo = referenciaNaPasta(new File(System.getProperty("user.home"), "Downloads"));
    return codigo != null ? new String[] {codigo, "pasta_downloads"} : null;
  }
  
  /**
   * Picks the most recently modified matching file; on a tie the first listed wins. listFiles
   * gives null for missing or unreadable folders.
   */
  private String referenciaNaPasta(File pasta) {
    if (pasta == null) {
      return null;
    }
    final String versao = this.configuracao.getProperty("versao");
    File[] candidatos = pasta.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String nome) {
          return referenciaDoNome(nome, versao) != null;
        }
      });
    if (candidatos == null || candidatos.length == 0) {
      return null;
    }
    File recente = candidatos[0];
    for (File candidato : candidatos) {
      if (candidato.lastModified() > recente.lastModified()) {
        recente = candidato;
      }
    }
    return referenciaDoNome(recente.getName(), versao);
  }
  
  /**
   * With versao "2.1", a name whose middle is "2.1-linux-arm64", followed by "--mtr-", 26 code
   * characters and ".tar.gz", yields those 26 characters; the same name with "2.0" yields null.
   */
  static String referenciaDoNome(String nome, String versao) {
    Matcher pacote = NOME_PACOTE.matcher(nome);
    if (!pacote.matches()) {
      return null;
    }
    Matcher espera = NOME_PACOTE_ESPERA.matcher(pacote.group(1));
    return espera.matches() && espera.group(1).equals(versao)
        ? pacote.group(2)
        : null;
  }
  
  /**
   * Each line is "<ms>\t<json>": gravarFila uses the prefix for expiry and postar strips it.
   * atributos must already be JSON members without braces, or empty.
   */
  private void registrar(String tipo, String atributos) {
    if (this.estado == null) {
      return;
    }
    final long agora = System.currentTimeMillis();
    final String linha = agora + "\t{\"id\":" + texto(UUID.randomUUID().toString())
        + ",\"tipo\":" + texto(tipo) + ",\"v\":1,\"sessao\":" + texto(this.sessao)
        + ",\"em_ms\":" + agora
        + ",\"versao\":" + texto(this.configuracao.getProperty("versao"))
        + ",\"a\":{" + atributos + "}}";
    // Read, append and rewrite happen under one lock so another process using the same folder
    // cannot lose lines between them.
    comTrava(new Tarefa() {
        public void executar() throws IOException {
          java.util.List<String> linhas = lerFila();
          linhas.add(linha);
          gravarFila(linhas);
        }
      });
  }
  
  private File arquivoFila() {
    return new File(this.pasta, "fila.jsonl");
  }
  
  private java.util.List<String> lerFila() throws IOException {
    File arquivo = arquivoFila();
    if (!arquivo.isFile()) {
      return new ArrayList<String>();
    }
    return new ArrayList<String>(java.nio.file.Files.readAllLines(arquivo.toPath(), UTF8));
  }
  
  /**
   * Drops lines past VALIDADE_MS or with a missing or unparsable timestamp (which stays -1), then
   * removes the oldest until within both caps. bytes counts characters plus one, not UTF-8 bytes.
   * Example: 520 valid lines lose the first 20. Every dropped line is added to perdidos. Callers
   * must already hold the lock.
   */
  private void gravarFila(java.util.List<String> linhas) throws IOException {
    long limite = System.currentTimeMillis() - VALIDADE_MS;
    java.util.List<String> mantidas = new ArrayList<String>();
    long bytes = 0;
    int descartadas = 0;
    for (String linha : linhas) {
      int separador = linha.indexOf('\t');
      long registradoEm = -1L;
      try {
        registradoEm = separador > 0 ? Long.parseLong(linha.substring(0, separador)) : -1L;
      } catch (NumberFormatException ignorado) {
      }
      if (registradoEm < limite) {
        descartadas++;
        continue;
      }
      mantidas.add(linha);
      bytes += linha.length() + 1L;
    }
    while (mantidas.size() > MAX_LINHAS || bytes > MAX_BYTES) {
      String removida = mantidas.remove(0);
      bytes -= removida.length() + 1L;
      descartadas++;
    }
    // Writing a temporary file and moving it over the queue keeps readers from ever seeing a
    // partial file.
    File temporario = new File(this.pasta, "fila.tmp");
    java.io.OutputStream saida = new FileOutputStream(temporario);
    try {
      for (String linha : mantidas) {
        saida.write((linha + "\n").getBytes(UTF8));
      }
    } finally {
      saida.close();
    }
    substituir(temporario, arquivoFila());
    if (descartadas > 0) {
      this.estado.setProperty("perdidos", String.valueOf(perdidos() + descartadas));
      gravarEstado();
    }
  }
  
  private long perdidos() {
    try {
      return Long.parseLong(this.estado.getProperty("perdidos", "0"));
    } catch (NumberFormatException erro) {
      return 0;
    }
  }
  
  /**
   * Uses an atomic move where the filesystem supports it, otherwise a plain replacing move.
   */
  private static void substituir(File origem, File destino) throws IOException {
    try {
      java.nio.file.Files.move(origem.toPath(), destino.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (java.nio.file.AtomicMoveNotSupportedException erro) {
      java.nio.file.Files.move(origem.toPath(), destino.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
  }
  
  /**
   * The permission calls first clear read and write for everyone, then grant them to the owner,
   * before the file replaces the state. Callers must hold the lock.
   */
  private void gravarEstado() throws IOException {
    File temporario = new File(this.pasta, "estado.tmp");
    java.io.OutputStream saida = new FileOutputStream(temporario);
    try {
      this.estado.store(saida, null);
    } finally {
      saida.close();
    }
    temporario.setReadable(false, false);
    temporario.setReadable(true, true);
    temporario.setWritable(false, false);
    temporario.setWritable(true, true);
    substituir(temporario, new File(this.pasta, "estado.properties"));
  }
  
  /**
   * For callers not already inside comTrava.
   */
  private void gravarEstadoSeguro() {
    comTrava(new Tarefa() {
        public void executar() throws IOException {
          gravarEstado();
        }
      });
  }
  
  /**
   * Polls tryLock every 50 ms for up to 3 s and silently skips the task on timeout. Not reentrant:
   * tryLock from this JVM on a region it already holds throws OverlappingFileLockException, a
   * RuntimeException caught below, so tasks must call gravarEstado rather than gravarEstadoSeguro.
   */
  private void comTrava(Tarefa tarefa) {
    try {
      java.nio.channels.FileChannel canal = java.nio.channels.FileChannel.open(
          new File(this.pasta, ".trava").toPath(),
          StandardOpenOption.CREATE,
          StandardOpenOption.WRITE);
      try {
        java.nio.channels.FileLock trava = null;
        long limite = System.currentTimeMillis() + ESPERA_TRAVA_MS;
        while (trava == null && System.currentTimeMillis() < limite) {
          trava = canal.tryLock();
          if (trava == null) {
            Thread.sleep(50);
          }
        }
        if (trava == null) {
          return;
        }
        try {
          tarefa.executar();
        } finally {
          trava.release();
        }
      } finally {
        canal.close();
      }
    } catch (IOException erro) {
      // Falhas de arquivo são ignoradas.
    } catch (InterruptedException erro) {
      // Restores the interrupt flag cleared by sleep.
      Thread.currentThread().interrupt();
    } catch (RuntimeException erro) {
      // Nunca propaga uma falha de arquivo para o uso do programa.
    }
  }
  
  /**
   * Resets the retry counter so fresh events get the full backoff schedule again.
   */
  private void enviarAgora() {
    if (this.pasta == null || this.estado == null) {
      return;
    }
    this.tentativas = 0;
    enviar();
  }
  
  /**
   * Sends batches until the queue is empty. 200 removes the batch; 400, 409 and 413 also remove it
   * but count it as lost; 401, 403, 404 and 415 stop and leave it for the next enviarAgora;
   * anything else, including 0 for a network error, schedules a retry.
   */
  private void enviar() {
    while (true) {
      final java.util.List<String> lote = new ArrayList<String>();
      comTrava(new Tarefa() {
          public void executar() throws IOException {
            lote.addAll(proximoLote(lerFila()));
          }
        });
      if (lote.isEmpty()) {
        return;
      }
      // The post happens outside the lock so network waits never hold the files.
      int resultado = postar(lote);
      if (resultado == 200 || resultado == 400 || resultado == 409 || resultado == 413) {
        final boolean perdidos = resultado != 200;
        retirar(lote, perdidos);
        this.tentativas = 0;
      } else if (resultado == 401 || resultado == 403 || resultado == 404 || resultado == 415) {
        return;
      } else {
        agendarNovaTentativa();
        return;
      }
    }
  }
  
  /**
   * Takes up to 50 lines and up to 6500 bytes; the first line is always taken so one oversized
   * event cannot stall the queue. Example: lines of 3000 bytes give totals 3001, 6002, 9003, so
   * the batch holds two.
   */
  static java.util.List<String> proximoLote(java.util.List<String> pendentes) {
    java.util.List<String> lote = new ArrayList<String>();
    int bytes = 0;
    for (String linha : pendentes) {
      bytes += linha.getBytes(UTF8).length + 1;
      if (lote.size() >= EVENTOS_POR_LOTE
          || (!lote.isEmpty() && bytes > BYTES_POR_LOTE)) {
        break;
      }
      lote.add(linha);
    }
    return lote;
  }
  
  /**
   * Stops after the last delay; a success or enviarAgora resets tentativas.
   */
  private void agendarNovaTentativa() {
    if (this.envioAgendado || this.tentativas >= ESPERAS_MS.length) {
      return;
    }
    long espera = ESPERAS_MS[this.tentativas++];
    this.envioAgendado = true;
    // The retry runs on the same worker thread, keeping all sends serialized.
    this.fila.schedule(new Runnable() {
        public void run() {
          envioAgendado = false;
          try {
            enviar();
          } catch (Throwable ignorado) {
          }
        }
      }, espera, TimeUnit.MILLISECONDS);
  }
  
  /**
   * Removes lines by exact content, so lines added since the batch was read are kept. Lost batches
   * are counted before gravarFila, which may add its own drops.
   */
  private void retirar(final java.util.List<String> lote, final boolean perdidos) {
    comTrava(new Tarefa() {
        public void executar() throws IOException {
          Set<String> enviadas = new HashSet<String>(lote);
          java.util.List<String> restantes = new ArrayList<String>();
          for (String linha : lerFila()) {
            if (!enviadas.contains(linha)) {
              restantes.add(linha);
            }
          }
          if (perdidos) {
            estado.setProperty("perdidos", String.valueOf(perdidos() + lote.size()));
            gravarEstado();
          }
          gravarFila(restantes);
        }
      });
  }
  
  /**
   * Returns the HTTP status, or 0 for any I/O or runtime failure. The envelope carries the install
   * identity and current loss count; events are the queue lines without their timestamp prefix.
   */
  private int postar(java.util.List<String> eventos) {
    HttpURLConnection conexao = null;
    try {
      StringBuilder listaEventos = new StringBuilder();
      for (String linha : eventos) {
        if (listaEventos.length() > 0) {
          listaEventos.append(',');
        }
        listaEventos.append(linha.substring(linha.indexOf('\t') + 1));
      }
      byte[] corpo = ("{\"esquema\":1,\"site\":"
          + texto(this.configuracao.getProperty("site"))
          + ",\"aplicativo\":" + texto(this.configuracao.getProperty("aplicativo"))
          + ",\"lote_id\":" + texto(UUID.randomUUID().toString())
          + ",\"enviado_ms\":" + System.currentTimeMillis()
          + ",\"perdidos\":" + perdidos()
          + ",\"instalacao\":{\"id\":" + texto(this.estado.getProperty("instalacao"))
          + ",\"credencial\":" + texto(this.estado.getProperty("credencial"))
          + ",\"plataforma\":" + texto(plataforma())
          + ",\"arquitetura\":" + texto(arquitetura()) + "}"
          + ",\"eventos\":[" + listaEventos + "]}").getBytes(UTF8);
      conexao = (HttpURLConnection) new java.net.URL(
          this.configuracao.getProperty("endpoint")).openConnection();
      conexao.setConnectTimeout(CONEXAO_MS);
      conexao.setReadTimeout(LEITURA_MS);
      // Redirects are not followed, so a 3xx status falls into enviar's retry branch.
      conexao.setInstanceFollowRedirects(false);
      conexao.setDoOutput(true);
      conexao.setRequestMethod("POST");
      conexao.setRequestProperty("Content-Type", "application/json");
      conexao.setRequestProperty("User-Agent",
          "Zavia/" + this.configuracao.getProperty("versao")
          + " (" + plataforma() + "; " + arquitetura() + ")");
      conexao.setFixedLengthStreamingMode(corpo.length);
      java.io.OutputStream saida = conexao.getOutputStream();
      try {
        saida.write(corpo);
      } finally {
        saida.close();
      }
      int resultado = conexao.getResponseCode();
      // Reads the response body before disconnecting; getErrorStream may return null, which drenar
      // accepts.
      drenar(resultado < 400 ? conexao.getInputStream() : conexao.getErrorStream());
      return resultado;
    } catch (IOException erro) {
      return 0;
    } catch (RuntimeException erro) {
      return 0;
    } finally {
      if (conexao != null) {
        conexao.disconnect();
      }
    }
  }
  
  /**
   * Reads until at least 4096 bytes are held or the stream ends, then closes it; the contents are
   * discarded.
   */
  private static void drenar(java.io.InputStream entrada) throws IOException {
    if (entrada == null) {
      return;
    }
    try {
      byte[] dados = new byte[1024];
      java.io.ByteArrayOutputStream consumido = new java.io.ByteArrayOutputStream();
      int lidos;
      while (consumido.size() < 4096 && (lidos = entrada.read(dados)) >= 0) {
        consumido.write(dados, 0, lidos);
      }
    } finally {
      entrada.close();
    }
  }
  
  /**
   * Maps os.name to windows, macos, linux or outro by prefix, ignoring case.
   */
  static String plataforma() {
    String sistema = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
    return sistema.startsWith("windows") ? "windows"
        : sistema.startsWith("mac") ? "macos"
        : sistema.startsWith("linux") ? "linux" : "outro";
  }
  
  static String arquitetura() {
    String arquitetura = System.getProperty("os.arch", "").toLowerCase(java.util.Locale.ROOT);
    return arquitetura.equals("amd64") || arquitetura.equals("x86_64") ? "x64"
        : arquitetura.equals("aarch64") || arquitetura.equals("arm64") ? "arm64" : "outro";
  }
  
  /**
   * Encodes each 3 bytes as four 6-bit characters; a final partial group of n bytes gives n+1
   * characters and no padding. 32 bytes: ten full groups give 40 characters, the last 2 bytes give
   * 3, total 43.
   */
  private static String base64Url(byte[] entrada) {
    final String tabela = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    StringBuilder saida = new StringBuilder();
    for (int i = 0; i < entrada.length; i += 3) {
      int resto = Math.min(3, entrada.length - i);
      int valor = ((entrada[i] & 0xff) << 16)
          | (resto > 1 ? (entrada[i + 1] & 0xff) << 8 : 0)
          | (resto > 2 ? (entrada[i + 2] & 0xff) : 0);
      for (int j = 0; j <= resto; j++) {
        saida.append(tabela.charAt((valor >> (18 - 6 * j)) & 63));
      }
    }
    return saida.toString();
  }
  
  private static String texto(String valor) {
    StringBuilder saida = new StringBuilder("\"");
    for (int i = 0; i < valor.length(); i++) {
      char caractere = valor.charAt(i);
      if (caractere == '"' || caractere == '\\') {
        saida.append('\\').append(caractere);
      } else if (caractere < ' ') {
        saida.append(String.format("\\u%04x", (int) caractere));
      } else {
        saida.append(caractere);
      }
    }
    return saida.append('"').toString();
  }
}
