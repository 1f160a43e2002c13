/*
 * Shows the app's terms of use and privacy policy in Japanese or English, depending on the device
 * language, and lets the user finish signing up by agreeing. onCreate copies the username, email
 * and password from the launching intent's extras into static fields, then fills a scrollable
 * TextView with one of two HTML texts. The agree handler passes those stored values to
 * APIManager.signup, and the disagree handler closes the screen. The activity listens on the Otto
 * bus only between onResume and onPause. A LoginChangedEvent with a true result moves the user to
 * MainActivity, while a false one is only logged.
 */
package jp.renvolin.myahkvoice.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.Locale;

import jp.renvolin.myahkvoice.APIManager;
import jp.renvolin.myahkvoice.BusProvider;
import jp.renvolin.myahkvoice.LoginChangedEvent;
import jp.renvolin.myahkvoice.R;

/**
 * Works as a consent gate in the sign-up flow: the credentials it receives are held until the user
 * taps agree, and only then go to signup; leaving by disagree sends nothing.
 */
public class PrivacyActivity extends Activity {

	/**
	 * Log tag shared by every Log.v call in this class, so these messages can be filtered together
	 * in logcat.
	 */
	private static final String TAG = "MyahkVoice";

	/**
	 * The three credentials are static, so they belong to the class rather than to one activity
	 * instance and outlive it after finish(). onCreate overwrites all three only when the intent
	 * carries extras; when it carries none, whatever an earlier launch stored (or null on the
	 * first launch) is what agreeButtonTapped later sends.
	 */
	private static String username = null;
	private static String email = null;
	private static String password = null;

    /**
     * Created during field initialization, before onCreate runs, with this activity as its
     * argument. The same instance serves every signup call made from this screen, so repeated taps
     * on agree go through one manager.
     */
    APIManager apiManager = new APIManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The language code is read here only for the log line; the branch further down reads the
        // default locale again rather than reusing this variable. Both reads give the same answer
        // unless the default locale changes in between.
        String defaultLanguage = Locale.getDefault().getLanguage();
        Log.v(TAG, "language: " + defaultLanguage);

        // The layout must be set before findViewById runs below. Without it, privacyText would be
        // null and the setMovementMethod call would throw a NullPointerException.
        setContentView(R.layout.activity_privacy);

		// getExtras returns null when the launching intent carries no extras, so the null check
		// keeps the three getString calls from failing. A key that is missing from a non-null
		// bundle gives null for that field, and that null is passed on to signup as is.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// The keys "username", "email" and "password" must match the names the launching
			// screen used when it put these values in the intent; a spelling mismatch yields null
			// here with no error.
			username = extras.getString("username");
			email = extras.getString("email");
			password = extras.getString("password");
		}

        // The cast assumes the view with this id in activity_privacy is a TextView or a subclass
        // of it; any other view type would make the cast fail with a ClassCastException.
        TextView privacyText = (TextView)findViewById(R.id.privacyText);
        // ScrollingMovementMethod lets the TextView scroll its own content on touch, so the long
        // policy text can be read without wrapping the view in a ScrollView. Whether the view
        // actually scrolls also depends on its height being limited in the layout.
        privacyText.setMovementMethod(new ScrollingMovementMethod());

        // Locale.getLanguage returns the lowercase ISO 639 code of the default locale, so this
        // test is an exact string match on "ja". A Japanese device locale such as ja_JP gives "ja"
        // and takes this branch; any other language, for example "en" or "fr", falls to the
        // English text in the else branch.
        if (Locale.getDefault().getLanguage().equals("ja")) {
            // Html.fromHtml turns each <p> tag into a paragraph break inside a Spanned, so the
            // runs of empty "<p>" entries act as blank lines between sections. The whole document
            // is built by concatenating string literals at compile time; a section is changed by
            // editing its literal, and any markup must stay within the tags Html.fromHtml
            // understands.
            privacyText.setText(Html.fromHtml(
                    "<p>「Myahk Voice 利用規約」" +
                    "<p>" +
                    "<p>有限会社サンプル（以下、当社といいます）は、当社が運営するアプリケーション「Myahk Voice」(以下、本アプリといいます）を快適にご利用いただくために、利用規約（以下、本規約）を定めております。ユーザーのみなさまが、本アプリをご利用することによって、本規約の内容全てを承諾頂いたものとみなします。" +
                    "<p>" +
                    "<p>免責事項" +
                    "<p>著作権について" +
                    "<p>寄稿および投稿写真の使用許諾権" +
                    "<p>利用上のご注意" +
                    "<p>禁止行為" +
                    "<p>個人情報" +
                    "<p>会員登録" +
                    "<p>パスワードv退会" +
                    "<p>会員資格の取消" +
                    "<p>" +
                    "<p>" +
                    "<p>" +
                    "<p>＜免責事項＞" +
                    "<p>" +
                    "<p>本アプリ上の各種サービスについては万全を期しておりますが、ネットワークやシステムのトラブルなどにより完全でない場合があり、その内容を保証するものではありません。" +
                    "<p>本アプリ上の掲載情報の正確性については万全を期してはおりますが、利用者が本アプリの情報を用いて行う一切の行為に関して、当社は、何ら責任を負うものではありません。本サービス内の広告主と利用者とのいかなる取引についても、当事者たる広告主と利用者との責任のもとに行われるものとし、広告の内容自体または当該取引若しくは一切の関連事項に起因する損害について、当社は一切の責任を負いません。本サービスにリンクしているアプリおよびリソースで提供されているコンテンツ、広告、商品等の内容について、一切の責任を負いません。当社は、理由のいかんに関わらず、本サービスの内容の変更、又はサービスの中断、終了によって生じた損害については、一切責任を負いません。当社は、原則としてユーザー同士の通信および活動には何ら関与しません。従いまして、万が一、ユーザー同士のトラブルがあった場合にも、当協会は、一切の責任を負わないものとします。" +
                    "<p>" +
                    "<p>" +
                    "<p>" +
                    "<p>＜著作権について＞" +
                    "<p>" +
                    "<p>本アプリ上のコンテンツの著作権は、いかなる場合においても原則、当社に帰属します。但し、ユーザーによる寄稿や写真などの著作権は原則として、原著作者に帰属します。" +
                    "<p>ユーザーが、引用を行う際は、必ず出所を明示してください。本アプリの内容の全部、または一部について、当社に無断で改変を行うことはできません。" +
                    "<p>" +
                    "<p>" +
                    "<p>" +
                    "<p>＜寄稿および投稿写真の使用許諾権＞" +
                    "<p>" +
                    "<p>本アプリの利用促進および広告・宣伝等を目的として、当社が、ユーザーからの寄稿や投稿写真等を、無償かつ非独占的に使用することに対して、ユーザーはこれを承諾するものとします。ユーザーは、当社に対して著作者人格権を行使しないものとします。" +
                    "<p>" +
                    "<p>" +
                    "<p>" +
                    "<p>＜利用上のご注意＞" +
                    "<p>" +
                    "<p>ユーザーが本アプリ上の画像、テキスト、及び音声情報をご利用の際は、画像から見てとれる雰囲気や場所、顔の表情などをよく見て宮古島に想いを馳せ、音声の息づかいに神経を集中し、各音声に付随表記される意味やコメント欄のテキスト内容をよく注意してご参照ください。" +
                    "本アプリ上の音声データは、現存する人類により発せられた生の音声＝言の葉です。" +
                    "ミャークフツ（宮古方言）は、現状の言語学では人知の及ばない要素や、把握しきれていない地域による微妙または多大な差異、また非常に難解な発音を数多く含んでおり、録音時の気象や周囲の雑音、録音者の肺活量や込み上げた心情などの予想し得ない事象により、世間一般に既知なるミャークフツ（宮古方言）言語との間に差異が発生する場合がありますので、予めご了承ください。" +
                    "ユーザー名およびパスワードの管理にはご注意ください。" +
                    "ユーザー名およびパスワードの管理は、ユーザーの責任において行っていただきます。ユーザー名およびパスワードを利用して行われた全ての行為の責任は、保有しているユーザーの責任とみなします。当社では、登録されたユーザー名およびパスワードの漏洩、不正使用などから生じた損害については、保証いたしません。" +
                    "<p>" +
                    "<p>" +
                    "<p>" +
                    "<p>＜禁止行為＞" +
                    "<p>" +
                    "<p>本アプリの利用にあたり、当社では以下の行為が禁止されています。" +
                    "<p>ミャークフツ（宮古方言）に該当しない音声を録音する行為" +
                    "<p>法令に違反する行為および違法な行為を勧誘、助長する行為" +
                    "<p>他者もしくは当社の著作権、その他の権利を侵害する恐れのある行為" +
                    "<p>他者もしくは当社を不当に差別もしくは誹謗中傷し、他者への不当な差別を助長し、又はその名誉もしくは信用を毀損する行為" +
                    "<p>詐欺、規制薬物の濫用、児童売買春、預貯金口座及び携帯電話の違法な売買等の犯罪に結びつく、又は結びつく恐れの高い行為" +
                    "<p>違法な賭博・ギャンブルを行わせ、又は違法な賭博・ギャンブルへの参加を勧誘する行為。" +
                    "<p>当アプリ内のデータを当アプリ以外のものを用いて取得し利用する行為" +
                    "<p>当アプリの提供サービスを妨害する恐れのある行為" +
                    "<p>無断で広告・宣伝の投稿やメッセージを送信する行為" +
                    "<p>他者が嫌悪感を抱く恐れのある投稿やメッセージを送信する行為" +
                    "<p>その他、当社が不適切と判断する行為。" +
                    "<p>前項の行為が確認された場合、状況を判断した上で投稿情報の変更および登録削除を含めたしかるべき処置をとります。規約違反に関して連絡する場合は、登録メールアドレス宛に送信させていただきます。ユーザーのご事情により当社からのメールを確認できなかった場合も、規約に則った対応をさせていただきますので予めご了承ください。なお、削除結果に関する質問・苦情は一切受け付けておりません。" +
                    "<p>" +
                    "<p>" +
                    "<p>＜個人情報＞" +
                    "<p>" +
                    "<p>当社は、ユーザーから取得するユーザー名、メールアドレス、パスワードなど、特定の個人を識別することができる情報（以下、「個人情報」といいます）については、別途定める「プライバシーポリシー」の規定に従って取扱います。なお、当社が得た個人情報は、本アプリの運営上、必要なマーケティングデータとしてのみ活用致します。" +
                    "<p>" +
                    "<p>" +
                    "<p>＜会員登録＞" +
                    "<p>" +
                    "<p>本アプリをご利用にあたりメールアドレスによる登録ユーザーとなることが必要です。登録ユーザーとは、本規約に同意の上、所定の手続きにより、当社が提供する「Myahk Voice」＝当アプリへの利用登録を行なったユーザーをいいます。登録ユーザーの登録に際しては、お客様ご自身に関する真実かつ正確な情報を入力し、本アプリに送信していただきます。上記の登録情報が常に真実かつ正確な内容を反映するものであるように、お客様ご自身でご確認の上、変更があった場合には所定の手続きにより速やかに当社に届け出てください。万一、上記に違反した場合または真実かつ正確なデータが提供されていないと当社が判断した場合には、当社は、当該登録ユーザーのログインユーザー名を削除し、将来に渡って本サービスの利用をお断りすることがあります。当社が、登録ユーザーに対して通知を行う必要がある場合には、登録情報のうちのメールアドレスに対する電子メールによる通知を行います。ユーザーが正確な登録情報を入力せず、または変更届出を行っていないことにより、ユーザーに不利益または損害が発生したとしても、当社は一切責任を負いません。" +
                    "<p>" +
                    "<p>" +
                    "<p>＜パスワード＞" +
                    "<p>" +
                    "<p>登録ユーザーは、登録時にユーザー名とパスワードの登録が必要となります。<p>登録ユーザーは、パスワードを他人に推知されないよう、適宜変更するなどして自己の責任で管理するものとします。パスワードの第三者による不正使用により登録ユーザーに不利益または損害が発生したとしても、当社は一切責任を負わないものとします。登録ユーザーは、会員登録時に登録したパスワードを他人に使用させることはできません。登録ユーザーが本規約に違反したことにより当社ないし第三者に損害を与えた場合には、当該登録ユーザーが一切の責任を負うものとします。" +
                    "<p>" +
                    "<p>" +
                    "<p>＜退会＞" +
                    "<p>" +
                    "<p>登録ユーザーが退会を希望する場合は、登録ユーザー本人で所定手続きを行い、手続きが全て終了後、退会となります。本アプリ内へ登録した個人情報、及びお気に入り情報が退会手続き時に抹消されます。退会希望ユーザーが投稿した過去のデータについては、削除するか掲載（公開）を残すかを退会手続き時にお選び頂けます。" +
                    "<p>" +
                    "<p>" +
                    "<p>＜会員資格の取消＞" +
                    "<p>" +
                    "<p>以下の事由が判明した場合には、当社の判断により、登録ユーザーとしての資格を取り消すことがあります。" +
                    "<p>パスワードを不正に使用した場合" +
                    "<p>当社の提供する情報を不正に使用した場合" +
                    "<p>本規約に反する行為があった場合" +
                    "<p>その他、当社が本アプリの利用にあたり不適当と判断する場合" +
                    "<p>" +
                    "<p>" +
                    "<p>以上" +
                    "<p>" +
                    "<p>「Myahk Voice プライバシーポリシー」" +
                    "<p>" +
                    "<p>Myahk Voice（以下当アプリという）は、個人情報保護方針に従い、ユーザーのみなさまの個人情報の管理に細心の注意を払い、以下のようにお取り扱いさせていただきます。" +
                    "<p>" +
                    "<p>個人情報収集について" +
                    "<p>個人情報の共有及び第三者への提供について" +
                    "<p>アクセスログについて" +
                    "<p>個人情報の修正・削除について" +
                    "<p>外部サイトへのリンクについて" +
                    "<p>セキュリティについて" +
                    "<p>お問合わせ窓口について" +
                    "<p>" +
                    "<p>＊お客様が、Myahk Voiceに関して疑問・質問を感じられたときは、問い合わせフォームからお問い合わせください。" +
                    "<p>" +
                    "<p>" +
                    "<p>＜個人情報収集について＞" +
                    "<p>" +
                    "<p>当アプリでは、ユーザーのみなさまがより快適にご利用いただくために、メールアドレスのよるID登録を行います。ID登録の際には、ユーザー名、メールアドレス、パスワードをお聞きします。お聞きしたこれらの個人情報は、ログイン時の認証やアンケート調査時や運営者からユーザーへの連絡用メールの送信などとして利用いたします。ユーザーはご自身の判断で、個人情報の収集を拒否することができます。ただし、拒否された場合は、ID登録が出来ず当アプリをご利用になれませんので、あらかじめご了承ください。また、お預かりした個人情報が、オフラインや第三者などの他の情報源から知り得た情報で補足されることはありません。" +
                    "<p>" +
                    "<p>＜個人情報の共有及び第三者への提供について＞" +
                    "<p>当アプリでは、ユーザーから収集した個人情報を断りなく第三者と共有したり、第三者に開示・提供したりすることはありません。ただし、法令に基づく開示命令を当局等から受けた場合には、ユーザーの同意を得ることなく適宜開示することがあります。" +
                    "<p>" +
                    "<p>＜アクセスログについて＞" +
                    "<p>当アプリでは、ログを取得してアプリの閲覧状況や登録情報を把握することがあります。取得する情報には、個人を特定する情報は含まれておらず、マーケティング目的及びアプリの改善のために利用するものです。" +
                    "<p>" +
                    "<p>＜Cookies(クッキー)について＞" +
                    "<p>当アプリでは、ユーザーごとにパーソナライズした情報を提供するため、ユーザーごとに任意のコンテンツを表示するため、及びバナー広告のクリック数をカウントするためなどにクッキーを利用する場合がございます。ここに記録される情報にはユーザー名、メールアドレスなど個人を特定するものは一切含まれません。もしこうしたクッキーを利用した情報収集に抵抗をお感じでしたら、ご使用のブラウザの設定でクッキーの受け入れを拒否することも可能です。但し、クッキーを受け入れない設定にする場合、当アプリのいくつかのサービス・機能が正しく作動しない場合もございますのでご了承ください。" +
                    "<p>" +
                    "<p>＜個人情報の修正・削除について＞" +
                    "<p>ID登録の際に提供した個人情報は、ユーザーが当アプリ上にて開示、修正、削除をすることができます。" +
                    "<p>" +
                    "<p>＜外部サイトへのリンクについて＞" +
                    "<p>当アプリには外部サイトへのリンクが含まれる場合がございます。外部サイトへ移動した際には、別途、移動先サイトの個人情報保護方針を確認することをお奨めします。" +
                    "<p>" +
                    "<p>＜セキュリティについて＞"+
                    "<p>当アプリでは、お預かりしているユーザーの個人情報を安全に保管・利用するため、セキュリティ対策には万全を期しています。 ユーザーが入力した個人情報をサーバへ転送する際には、SSLによる暗号化を実現し、第三者による個人情報の盗み見を防止し、データベース上のパスワードについても暗号化を実施し第三者による個人情報の取得や改ざん行為を防止しています。また個人情報を保管しているサーバについても外部からの不正侵入を防ぐ仕組みや入退室管理の仕組みなどのセキュリティ対策を実施しています。加えて、従業員には個人情報保護の重要性や取扱方法に関する教育を定期的に実施し、常に高いレベルでの個人情報保護を実現できるように努めています。"+
                    "<p>" +
                    "<p>＜お問合わせ窓口について＞" +
                    "<p>Myahk Voiceに関する問い合わせは下記メールアドレス宛てにメールにてお問い合わせ下さい。" +
                    "<p>support@app.example"));
        } else {
            // Built the same way as the Japanese text, with <p> tags for paragraphs and empty
            // paragraphs for spacing. Any language other than Japanese sees this text, so a new
            // section added to the Japanese text must be added here as well for the two versions
            // to stay matched.
            privacyText.setText(Html.fromHtml(
                    // For English language
                    "<p>Myahk Voice Terms and Conditions of Use" +
                    "<p>Example Co., Ltd. (hereinafter referred to as 'the Company') stipulates these terms and conditions of use (hereinafter referred to as 'these Terms and Conditions') in order to ensure the smooth and comfortable use of the Company’s application Myahk Voice (hereinafter referred to as 'the App'). By using this App, it is deemed that users have agreed with the entire contents of these Terms and Conditions." +
                    "<p>" +
                    "<p>Disclaimer" +
                    "<p>Copyright" +
                    "<p>Right to Use Posted Content" +
                    "<p>Important Notes on Use" +
                    "<p>Prohibited Behavior" +
                    "<p>Personal Information" +
                    "<p>Member Registration" +
                    "<p>Password" +
                    "<p>Membership Withdrawal" +
                    "<p>Membership Termination" +
                    "<p>" +
                    "<p>Disclaimer" +
                    "<p>" +
                    "<p>The Company takes all possible measures to provide its different types of services reliably; however, network or system problems may arise on occasion, so the Company provides no guarantee with regard to the content of its services. The Company takes all possible measures to ensure that all of the App's displayed information is accurate; however, the Company assumes no responsibility whatsoever with regard to any action taken by the user based on this information. Furthermore, any relationship that arises between advertisers and users through the use of this service is seen to be the responsibility of said interested parties: the advertiser and the user; therefore, the Company assumes no responsibility whatsoever for any loss or damage caused by said relationship, the content of the advertising material, or any other related matters. The Company assumes no responsibility whatsoever for any apps linked from this service or any content, advert, product, etc. supplied by its resources. The Company assumes no responsibility whatsoever, regardless of reason, for any loss or damage caused by any changes made to the contents of this service, or by the suspension or termination of this service. As a general rule, the Company does not participate in any communication or activity that takes place among the users. Therefore, the Company assumes no responsibility whatsoever in the unlikely event of problems arising between users." +
                    "<p>" +
                    "<p>Copyright" +
                    "<p>" +
                    "<p>As a general rule, and under all circumstances, the copyright for the content in the App is owned by the Company. However, as a general rule, the copyright for any textual or photographic content posted by users is owned by the original author. When quoting external sources, users must always specify the source of that information. The content in this App, in whole or in part, cannot be modified without prior permission from the Company." +
                    "<p>" +
                    "<p>Right to Use Posted Content" +
                    "<p>" +
                    "<p>It is deemed that users have agreed with the Company's use of textual and photographic content posted by users, in a non-exclusive and free-of-charge basis, for the purpose of promoting the use of the App, as well as for advertising and publicity. It is deemed that users will not exercise their moral rights as authors at any point." +
                    "<p>" +
                    "<p>Important Notes on Use" +
                    "<p>" +
                    "<p>When using the App to access images, text and voice recordings, users should also take into account other aspects of the information supplied, such as the atmosphere and the location depicted in the images, as well as the people's facial expressions, in order to form an impression of Miyakojima Island in their minds. Furthermore, they should concentrate on the sensitivities found in people's tones of voice, while referring carefully to the word meanings and textual comments provided in line with each voice recording. The App's voice data is comprised of literary words uttered directly by people in real life. Please note that Myahk (Miyako dialect) may contain linguistics elements that are currently unknown, as well as large or subtle differences depending on the region, which are not yet fully understood, as well as many pronunciations that could be extremely hard to understand. Please note that the voice recordings may show a discrepancy when compared to Myahk (Miyako dialect) as it is generally known in the world due to unexpected influences at the time of capturing the recordings, such as background noise due to the weather or surroundings, or the person's voice strength or level of emotion being felt. Users should take care to manage their usernames and passwords. Users are responsible for managing their own usernames and passwords. Any action taken based on the use of a username and password is the sole responsibility of the user in possession of that information. The Company provides no guarantee against the disclosure or unlawful use of a registered username or password." +
                    "<p>" +
                    "<p>Prohibited Behavior" +
                    "<p>" +
                    "<p>The Company prohibits the following behaviors when using the App:" +
                    "<p>" +
                    "<p>- Making a voice recording that is not in Myahk (Miyako dialect)." +
                    "<p>" +
                    "<p>- Any behavior that goes against the law, or soliciting or promoting illegal behavior." +
                    "<p>" +
                    "<p>   - Any behavior that may infringe on the copyright, or any other rights, of others or the Company." +
                    "<p>" +
                    "<p>- Any behavior that exhibits unfair discrimination or that is slanderous toward others or the Company, any behavior that promotes unfair discrimination toward others, or any behavior that damages their honor or credibility." +
                    "<p>" +
                    "<p>- Any behavior that is linked or is highly likely to be linked with crime, such as fraud, abuse of controlled drugs, child prostitution, or making illegal purchases from bank accounts or cell phones." +
                    "<p>" +
                    "<p>    - Gambling illegally or soliciting others to gamble illegally." +
                    "<p>" +
                    "<p>    - Acquiring and making use of the data stored in the App using tools other than the App itself." +
                    "<p>" +
                    "<p>    - Any behavior that may interfere with the services provided by the App." +
                    "<p>" +
                    "<p>    - Uploading advertising or publicity posts, or sending messages without permission." +
                    "<p>" +
                    "<p>- Posting or sending messages that may cause a feeling of disgust in others." +
                    "<p>" +
                    "<p>- Any other behavior deemed as inappropriate by the Company." +
                    "<p>" +
                    "<p>If any of the behaviors described above are confirmed, the Company shall investigate the circumstances and take appropriate measures, such as modifying the posted information or terminating the user's membership. The Company will use the user's registered e-mail address to send any necessary communication with regard to the violation of this user agreement. Please note that the Company shall take any appropriate measures necessary in line with this user agreement, even if the user were to receive no communication from the Company to this effect due to issues on the user's side. Furthermore, the Company shall accept no inquiries or complaints should this result in termination of the user's membership." +
                    "<p>" +
                    "<p>Personal Information" +
                    "<p>" +
                    "<p>The Company handles user identifiable information collected from customers such as username, e-mail address, password, etc. (hereinafter referred to as 'Personal Information') in line with a separately stipulated Privacy Policy. Furthermore, the Company uses this collected Personal Information only as necessary marketing data for the management of the App." +
                    "<p>" +
                    "<p>Membership Registration" +
                    "<p>" +
                    "<p>In order to use the App, users need to use their e-mail address to register as members. The term Registered User refers to users who have agreed to these Terms and Conditions and have followed a predefined process to register themselves to use the Company’s Myahk Voice App. Users register as members by entering information about themselves truthfully and accurately and sending it to the App. In order to ensure that the aforementioned registered information remains truthful and accurate, users should verify their own information and notify the Company as soon as possible of any changes using the Company's predefined procedures. In the unlikely event that a user violates the aforementioned terms, or if the Company deems that the information supplied by the user is untruthful or inaccurate, the Company may delete the login username for the registered user in question and refuse them the right to use this service in the future. The Company will use the user's registered e-mail address to send an e-mail for any necessary communication with regard to the violation of this agreement. The Company assumes no responsibility whatsoever for any damage or loss caused to a user due to their registration of inaccurate information or their failure to keep their information up to date." +
                    "<p>" +
                    "<p>Password" +
                    "<p>" +
                    "<p>Registered users need to register a username and password at the time of registration." +
                    "<p>" +
                    "<p>Registered users should take responsibility to manage their passwords so that they cannot be guessed easily by others, such as by changing them as required, etc. The Company assumes no responsibility whatsoever for any damage or loss caused to a registered user due to a third party's unlawful use of their password. Registered users cannot let others use the password used at the time of their registration. Any damage caused by the Company to a third party due to the registered user's violation of these Terms and Conditions is seen as the full responsibility of said registered user." +
                    "<p>" +
                    "<p>Membership Withdrawal" +
                    "<p>" +
                    "<p>If a registered user wishes to withdraw their membership, they can follow the Company's predefined procedures; once these are completed, it will be deemed that the user's membership has been withdrawn. Any Personal Information registered within the App, as well as any information about the user's favorites, will be deleted as part of the membership withdrawal process. The user may decide, as part of the membership withdrawal process, whether they wish to delete all past posted data or leave it accessible to the public." +
                    "<p>" +
                    "<p>Membership Termination" +
                    "<p>" +
                    "<p>The Company may choose to terminate a user's membership registration due to the following reasons:" +
                    "<p>" +
                    "<p>- Illegal use of a password." +
                    "<p>" +
                    "<p>- Illegal use of the information supplied by the Company." +
                    "<p>" +
                    "<p>- Any behavior that violates these Terms and Conditions." +
                    "<p>" +
                    "<p>- Any other behavior deemed as inappropriate by the Company in the use of the App." +
                    "<p>" +
                    "<p>End of Terms and Conditions of Use" +
                    "<p>" +
                    "<p>Myahk Voice Privacy Policy" +
                    "<p>" +
                    "<p>Myahk Voice (hereinafter referred to as 'the App') handles users' personal information with extreme care and attention, and in line with its Personal Information Protection Policy." +
                    "<p>" +
                    "<p>Collection of Personal Information" +
                    "<p>" +
                    "<p>Sharing and Supplying Personal Information to Third Parties" +
                    "<p>" +
                    "<p>Access Logs" +
                    "<p>" +
                    "<p>Amendments/Deletion of Personal Information" +
                    "<p>" +
                    "<p>Linking to External Sites" +
                    "<p>" +
                    "<p>Security" +
                    "<p>" +
                    "<p>Contact Us" +
                    "<p>" +
                    "<p>*Customers with any queries or concerns about Myahk Voice should contact us using our contact form." +
                    "<p>" +
                    "<p>Collection of Personal Information" +
                    "<p>" +
                    "<p>The App registers user IDs based on users' e-mail addresses in order to ensure that they can use the App as comfortably and as smoothly as possible. When registering for an ID, users are asked to supply a username, e-mail address and password. This requested information is used for log-in authentication, customer surveys, for sending communications from the administrator to the users, etc. Based on their own judgment, users may refuse to provide their own personal information. However, please note that refusing to provide personal information will result in their inability to register an ID, and consequently, their inability to use the App. Furthermore, any provided personal information will never be supplemented with any information obtained from other sources such as from offline sources or third parties" +
                    "<p>" +
                    "<p>Sharing and Supplying Personal Information to Third Parties" +
                    "<p>" +
                    "<p>Within the App, personal information collected from users will never be disclosed, supplied or shared with third parties without obtaining prior consent. However, if a disclosure order is issued by the authorities using legal means, said personal information may be disclosed as required without obtaining prior consent from the user." +
                    "<p>" +
                    "<p>Access Logs" +
                    "<p>" +
                    "<p>The App may store logs to understand information related to the App's usage or the user's registered information. The data collected in logs does not contain user identifiable information, and it is used for marketing purposes and for making general improvements to the App." +
                    "<p>" +
                    "<p>Cookies" +
                    "<p>" +
                    "<p>The App may use cookies in order to supply each user with more personalized information, to display optional content for each user, as well as to count the number of clicks on banner ads, etc. The data stored in cookies does not contain any user identifiable information such as username, e-mail address, etc. If users feel opposed to the App's use of cookies to collect this type of information, they may disable the use of cookies in their browser settings. However, please note that disabling cookies may cause some of the App's services or functionality to stop working correctly." +
                    "<p>" +
                    "<p>Amendments/Deletion of Personal Information" +
                    "<p>" +
                    "<p>Users may use the App to display, amend, or delete any personal information that was supplied when they registered for an ID." +
                    "<p>" +
                    "<p>Linking to External Sites" +
                    "<p>" +
                    "<p>The App may contain links to external sites. When transferring to an external site, we recommend that users verify the external's site separate Personal Information Protection Policy." +
                    "<p>" +
                    "<p>Security" +
                    "<p>" +
                    "<p>The App takes all possible security measures to maintain the safety of users' collected information during storage and usage. Personal information entered by users is transmitted to the server using SSL encryption in order to prevent third parties from accessing this information. The database password is also encrypted in order to prevent third parties from acquiring or falsifying this personal information. Furthermore, there are also some security measures put in place to prevent illegal external access to the servers, which store users' personal information, as well as entry and exit management policies. Additionally, employees receive periodic training on the importance of protecting personal information and the correct methods for handling personal information, making great efforts to ensure that personal information is managed at all times using a very high level of protection." +
                    "<p>" +
                    "<p>Contact Us" +
                    "<p>" +
                    "<p>For any inquiries about Myahk Voice, please contact us at the e-mail address shown below." +
                    "<p>" +
                    "<p>support@app.example"));
        }
	}

	/**
	 * Registration happens in onResume so that it comes after super.onResume and runs again each
	 * time the screen returns to the foreground, for example after another activity on top of it
	 * closes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Registers this instance with the shared bus, so its @Subscribe method starts receiving
		// events posted while the screen is in the foreground. This is what lets the result of
		// signup arrive here, if that result is posted as a LoginChangedEvent.
		BusProvider.getInstance().register(this);
	}

	/**
	 * Paired with onResume, so the activity is registered exactly once per foreground period and
	 * never stays registered while paused or after it is destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// After this call, events posted on the bus no longer reach this activity. A
		// LoginChangedEvent posted while the screen is paused is therefore missed here, and the
		// screen will not move on by itself when it resumes.
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Has the public void (View) form that Android requires for a click handler named in a
	 * layout's onClick attribute; the View argument is not used. It sends whatever the static
	 * fields hold at the moment of the tap, including nulls when no extras were supplied.
	 */
	public void agreeButtonTapped(View v) {
		Log.v(TAG, "agreeButtonTapped!!");
        // Hands the three stored credentials to APIManager.signup. Nothing here waits for a result
        // or changes the screen; moving on depends only on a later LoginChangedEvent reaching
        // onLoginChangedEvent while the activity is registered.
        apiManager.signup(username, email, password);
	}

	/**
	 * Same handler form as agreeButtonTapped. Nothing is sent to APIManager on this path, so
	 * declining leaves no sign-up attempt behind.
	 */
	public void disagreeButtonTapped(View v) {
		Log.v(TAG, "disagreeButtonTapped!!");
		// finish() closes this screen and returns to the previous activity in the back stack. The
		// static credential fields are not cleared and keep their values after the activity ends.
		finish();
	}

    @Subscribe
	public void onLoginChangedEvent(LoginChangedEvent event) {
        // loginResult decides the branch: true leaves this screen for MainActivity, false keeps
        // the user here so they can tap agree again or decline.
        if (event.loginResult) {
            Log.v(TAG, "Login success");
            // With FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity instance is already in the task,
            // every activity above it is closed and that instance is brought to the front;
            // otherwise a new one is started on top. This keeps sign-up screens from staying below
            // the main screen in the back stack.
            Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish() only schedules this activity to close, so startActivity on the next line
            // still runs from this context. Calling finish first also keeps the Back button from
            // returning to the terms screen after a successful login.
            finish();
            startActivity(intent);
        } else {
            // On failure nothing else happens: no message is shown and no state is reset, so the
            // user stays on the terms screen with the same stored credentials, and tapping agree
            // again sends them unchanged.
            Log.v(TAG, "Login failed");
        }

	}
}
