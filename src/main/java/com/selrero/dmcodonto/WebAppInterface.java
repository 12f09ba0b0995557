/*
 * Exposes native helpers to JavaScript running in the WebView, since every public method carries
 * @JavascriptInterface and can be called from page scripts. It covers on-screen feedback, app
 * metadata, closing the activity, an API-level check and file handling. Downloads go through
 * AdvancedWebView's download helper. Shared or saved files arrive as Base64 text and are decoded
 * and written under the public Documents directory. They are then handed to another app by intent.
 * Both file paths first resolve the name through arquivoNaPasta, so the file stays inside that
 * directory.
 */
package com.selrero.dmcodonto;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.common.io.Files;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class WebAppInterface {

    private static final String TAG = "WebAppInterface";

    Context mContext;
    MainActivity activity;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c, MainActivity activity) {
        mContext = c;
        this.activity = activity;
    }

    // exibir um toast na tela
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    // janela de alerta
    @JavascriptInterface
    public void alert(String titulo, String mensagem) {

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mContext);
        dlgAlert.setMessage(mensagem);
        dlgAlert.setTitle(titulo);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();

    }


    @JavascriptInterface
    public void sair() {
        activity.finish();
    }



    @JavascriptInterface
    public String getVersaoString() {
        // "0.00" is returned only when the package manager cannot find this package.
        String versao="0.00";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versao = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        return versao;
    }

    @JavascriptInterface
    public String getNomeString() {
        // Reads the app label through its resource id in ApplicationInfo.
        int stringId = mContext.getApplicationInfo().labelRes;
        return mContext.getString(stringId);
    }

    @JavascriptInterface
    public void downloadArquivo (String url, String nomeArquivo) {
        Log.d(TAG, "fazendo download de arquivo nome = "+nomeArquivo+" url = "+url);

        //usando classe de downloads da biblioteca webview
        if(!AdvancedWebView.handleDownload(activity, url, nomeArquivo)){
            alert("Download", "Erro ao iniciar o gerenciador de downloads do sistema");
        }
    }

    @SuppressLint("DefaultLocale")
    @JavascriptInterface
    public void compartilharArquivo (String blob64, String nomeArquivo, String mimetype) {
        Log.d(TAG, "compartilhando arquivo = "+nomeArquivo);

        //try e criar a pasta

        try {

            // Malformed Base64 throws IllegalArgumentException, which is not an IOException, so
            // the catch below does not handle it.
            byte[] fileAsBytes = Base64.decode(blob64, Base64.DEFAULT);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // A name that escapes Documents makes arquivoNaPasta throw IOException, which the
            // outer catch logs, so nothing is written or shared.
            File arquivo = arquivoNaPasta(dir, nomeArquivo);
            Log.d(TAG, "arquivo com caminho = "+arquivo.toString());

            // Parent folders and an empty file are created only for new names; an existing file is
            // overwritten by Files.write, which replaces its whole content.
            if(!arquivo.exists()) {
                arquivo.getParentFile().mkdirs();

                //TODO: Crias classes para criar, salvar e escrever;
                try {
                    // A createNewFile failure is only logged, and the write below is still
                    // attempted.
                    if(!arquivo.createNewFile())
                        Log.d(TAG, "arquivo ja existe = "+nomeArquivo);

                }catch (IOException e){
                    Log.d(TAG, "erro em createNewFile = "+nomeArquivo);
                }
            }else{
                Log.d(TAG, "sobrescrevendo arquivo");
            }

            Files.write(fileAsBytes, arquivo);

            Log.d(TAG, "MIME \u00e9 "+mimetype);

            Uri uri = Uri.fromFile(arquivo);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mimetype);
            share.putExtra(Intent.EXTRA_TEXT, nomeArquivo);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            mContext.startActivity(Intent.createChooser(share, "Compartilhar"));

        }catch (IOException e) {
            // Covers a rejected path or a failed write; the error is only logged and no chooser is
            // shown.
            Log.d(TAG, "erro ao criar arquivo temporario = "+nomeArquivo);
        }
    }

    @SuppressLint("DefaultLocale")
    @JavascriptInterface
    public void salvarArquivo (String blob64, String nomeArquivo, String mimetype) {
        Log.d(TAG, "salvando arquivo = "+nomeArquivo);

        try {

            // Decoding, the path check and the write follow the same steps as compartilharArquivo;
            // only the final intent differs.
            byte[] fileAsBytes = Base64.decode(blob64, Base64.DEFAULT);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File arquivo = arquivoNaPasta(dir, nomeArquivo);
            Log.d(TAG, "arquivo com caminho = "+arquivo.toString());

            if(!arquivo.exists()) {
                arquivo.getParentFile().mkdirs();

                //TODO: Crias classes para criar, salvar e escrever;
                try {
                    if(!arquivo.createNewFile()){
                        Log.d(TAG, "arquivo ja existe = "+nomeArquivo);
                    }

                }catch (IOException e){
                    Log.d(TAG, "erro em createNewFile = "+nomeArquivo);
                }
            }else{
                Log.d(TAG, "sobrescrevendo arquivo");
            }

            Files.write(fileAsBytes, arquivo);

            try {
                // ACTION_VIEW with the given MIME type asks a viewer to open the saved file.
                // FLAG_ACTIVITY_NO_HISTORY keeps that viewer off the back stack once the user
                // leaves it.
                Intent abrirArquivoIntent = new Intent(Intent.ACTION_VIEW);
                abrirArquivoIntent.setDataAndType(Uri.fromFile(arquivo), mimetype);
                abrirArquivoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mContext.startActivity(abrirArquivoIntent);

            }catch(Exception e){
                // falha ao abrir o arquivo e ignorada
            }

        }catch (IOException e) {
            Log.d(TAG, "erro ao salvar arquivo = "+nomeArquivo);
        }
    }


    // resolve o nome do arquivo dentro da pasta informada, sem permitir sair dela
    private static File arquivoNaPasta(File dir, String nomeArquivo) throws IOException {
        // With dir /x/Documents, "a/b.pdf" resolves to /x/Documents/a/b.pdf and passes, while
        // "../b.pdf" resolves to /x/b.pdf and throws. The appended separator also rejects a
        // sibling folder such as /x/Documents2.
        File arquivo = new File(dir, nomeArquivo);
        String base = dir.getCanonicalPath() + File.separator;
        if (!arquivo.getCanonicalPath().startsWith(base)) {
            throw new IOException("caminho fora da pasta de documentos: " + nomeArquivo);
        }
        return arquivo;
    }

    // metodo para confirmar se o nivel da api e igual ou inferior ao kitkat
    @JavascriptInterface
    public  boolean kitkatOrOlder(){
        // KITKAT is API level 19, so this is true on API 19 and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }
}
