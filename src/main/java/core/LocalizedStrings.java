/*
 * Fills the text fields with Hong Kong Traditional Chinese interface strings when an instance is
 * built. The class declares none of these fields, so each assignment writes a field inherited from
 * BaseStrings. No other logic runs: once construction returns, callers just read the fields.
 */
package core;

/**
 * The class {@code LocalizedStrings} provides zh-hk strings.
  */

final public class LocalizedStrings extends BaseStrings 
{
  /**
   * The implicit super() call runs first, so any value the base constructor gives one of these
   * fields is overwritten by the text below.
   */
  public LocalizedStrings()
  {
    OtherEmailAddress="其它電子郵件地址";
    SigningOutMessage="正在退出...";
    LoggingOutMessage="正在登出...";
    ChangeStatus="改變狀態";
    QuickMode="快速模式";
    NormalMode="普通模式";
    PowerSaveMode="省電模式";
    SmartConnect="智能連接";
    Online="線上";
    Busy="忙碌";
    Away="離開";
    BackSoon="馬上回來";
    OnPhone="通話中";
    OutToLunch="外出用餐";
    AppearOffline="顯示為離線";
    OtherContacts="其他聯絡人";
    // Unlike its neighbours, this value is a run of hex digits rather than readable text, and it
    // is assigned as written.
    EncodedValue="e585b6e4";
    ManageCustomGroups="管理自建群";
    SystemMessages="繫統訊息";
    JoinConversation="加入對話!";
    LeaveConversation="離開對話!";
    Announcement="公告";
    // This holds the same text as Online, but it is a separate field, so changing one leaves the
    // other as it is.
    OnlineLabel="線上";
    OfflineLabel="離線";
    
    
    
    
    UpdateContactsFailed="更新聯絡人清單失敗，現在登出並重新登入";
    // Confirm and ConfirmButton, and Cancel and CancelButton, hold identical text in separate
    // fields, so each must be edited on its own.
    Confirm="確定";
    Exit="退出";
    Cancel="取消";
    PersonalMessage="個人訊息";
    MyStatus="我的狀態";
    PersonalSettings="個人設定";
    SystemSettings="系統設定";
    Contacts="聯絡人";
    AddContact="新增聯絡人";
    Chatting="正在對話";
    Sort="排序";
    SortOption="排序";
    PromptMessage="提示訊息";
    SignIn="登入";
    Help="說明";
    About="關於";
    AccountDomain="帳戶網域:";  
    EnterEmailPrompt="輸入電子郵件地址:";
    EnterFullEmailPrompt="輸入完整的電子郵件地址:";
    EnterPasswordPrompt="輸入密碼：";
    SignInStatusLabel="登入狀態:";
    RememberPassword="記住我的密碼";
    AutoSignIn="讓我自動登入";
    TermsOfUse="使用規定";
    ConfirmButton="確定";
    CancelButton="取消";
    // The web addresses sit in parentheses inside the sentence, so the whole notice is one string
    // and nothing is substituted into it at run time.
    TermsAgreementText="在本手機上使用 Windows Live Messenger 服務需要遵從 Windows Live 使用規定(http://g.msn.com.hk/0TO_/zhhk/)和 MSN 私隱聲明(http://privacy.msn.com/)，在您繼續使用 Windows Live Messenger 前請登入上述網站閱讀相關規定。選擇“確定”表示您已經完全閱讀 Windows Live 使用規定和 MSN 私隱聲明，並接受 Windows Live 使用規定。";
    
    
    // Each numbered item is separated by \n, so the screen showing these help texts must honour
    // embedded line breaks to keep one item per line.
    StatusHelpText="1.更改狀態：點擊“選項”-“我的狀態”，更改您的狀態。\n2.個人設定：點擊“選項”-“個人設定”，鍵入讓其他人看到的您的名稱和讓聯絡人看到的個人信息，點擊“選取”。\n3. 聲音設定：點擊“選項”-“系統設定”，進入系統設定界面修改聲音，點擊“選取”。聲音會遵循手機當前的情景模式設定。\n4.是否顯示脫機聯絡人：點擊“選項”-“系統設定”，選擇是否在聯絡人列表中顯示脫機聯絡人，點擊“確定”。\n5.是否顯示聯絡人圖片：點擊“選項”-“系統設定”，選擇是否獲取和顯示聯絡人的顯示圖片，點擊“確定”。\n 獲取聯系人的顯示圖片會增加一定的網絡流量，有可能會産生額外的費用。資費標准請咨詢本地運營商。";
    ContactsHelpText="1.快速翻頁：在聯絡人頁面下按1/7鍵可以快速上下翻頁，按3/9鍵可以快速定位到第一個/最後一個分組或聯絡人。\n2.開始對話：光標移動到聯機的聯絡人上，點擊“傳送立即訊息”。\n3.添加聯絡人：點擊“選項”-“新增聯絡人”，輸入新的即時訊息地址，點擊“選定”添加聯絡人。\n4.聯絡人管理：光標移動到聯絡人上，點擊導航中間鍵選擇您想執行的操作。\n5.發送訊息給：點擊“選項”-“傳送訊息給…”，輸入即時訊息地址，點擊“選定”發送訊息給一個指定的聯絡人。該聯絡人可能不在您的聯絡人列表中，該聯絡人是否能收到您發送的訊息，取決于其隱私設定。\n6.更新聯絡人列表：點擊“選項”-“更新聯絡人清單…”，更新本地的聯絡人清單並重新登入。\n7.聯絡人排序：點擊“選項”-“排序…”，選擇依群組排序或者依狀態排序。";
    ChatHelpText="1.結束對話：光標移動到正在進行的對話，點擊“結束對話”。\n2.打開正在進行的對話：光標移動到正在進行的對話，點擊導航中間鍵。\n3.傳送即時訊息：在對話視窗輸入您想發送的訊息，點導航中間鍵或者點擊“選項”-“傳送”，傳送即時訊息，點“返回”鍵可以回到聯絡人頁面。\n4.選取表情符號：在對話視窗點擊“選項”-“選取表情符號”，選擇您要傳送的表情符號，表情符號可以和文本訊息一起傳送。\n5.插入常用訊息：在對話視窗點擊“選項”-“插入常用訊息”，可以快速插入預先設定好的常用訊息。\n6.多人對話：在對話視窗中點擊“選項”-“邀請聯絡人”，可以邀請其他在線的聯絡人加入多人對話，對話的每個參與者都會接收到您發送的訊息。";
    // These labels end in a space or colon because the caller appends the value directly, giving
    // for example the label text followed by a version number.
    VersionLabel="版本: ";
    ContactInfo="聯絡人資料";
    EmailLabel="電子郵件: ";
    PersonalMessageLabel="個人訊息: ";
    
    PlaySoundOnContactOnline="聯絡人上線時播放提示音";
    PlaySoundOnMessage="當收到訊息時播放提示音";
    FetchContactPicture="獲取聯絡人圖片";
    ShowOnlineOnly="只顯示線上聯絡人";
    
    ConnectionModeLabel="連線模式:";
    DisplayNamePrompt="輸入讓其他人看見的名稱: ";
    PersonalMessagePrompt="輸入聯絡人看見的個人訊息: ";
    AccountChoiceLabel="帳戶選擇:";
    ContactAddedConfirm="已經將您新增至聯絡人清單中。您是否同意此人看到您的狀態及與您聯絡？";
    VerificationInfo="驗證信息";
    Select="選定";
    Agree="同意";
    Refuse="拒絕";
    DisplayNameLabel="顯示名稱: ";
    AccountSecurityWarning="為了您的帳戶安全，如果您的手機遺失或被盜竊，請經由電腦登入Windows Live 網站更改您的密碼。";
    
    Enter="進入";
    EnterGroup="進入群";
    LeaveGroup="離開群";
    OneTopicAtATime="同一時刻只能進入一個話題，請先離開之前的話題。";
    ExitGroup="退出群";
    DeleteContact="刪除聯絡人";
    
    Unblock="解除封鎖";
    DeleteAndBlock="刪除並封鎖聯絡人";
    Block="封鎖";
    PromptTitle="提示訊息";
    // This matches AllLeftChatClose except for the trailing exclamation mark, so a caller picks
    // one by field, not by text.
    AllLeftChatNotice="所有參與者都已離開對話,請關閉該對話!";
    UpgradePromptMessage="升級提示訊息";
    Upgrade="升級";
    CancelLabel="取消";
    NewVersionDetected="檢測到新版本";
    UpgradeNowQuestion="是否立刻升級？";
    NetworkDisconnected="網路連線中断, 請稍后再試";
    Home="主頁";
    MouseMode="滑鼠模式";
    PageDisplayFailed="無法顯示頁面，請返回！";
    Back="返回";
    Refresh="重新整理";
    LoginTimeout="登入超時，請稍後再試。";
    OperationFailed="對不起，您的操作未完成，請稍後再試。";
    ErrorTitle="错误提示";
    ListUpdated="列表已更新";
    ListUpdatedViewPrompt="列表已更新，是否現在查看?";
    NudgeReceived="剛剛傳送來電震動";
    PersonalSettingsSaved="個人設定成功";
    StatusChangeSaved="狀態改變成功";
    SignOutSuccess="登出成功";
    ExitSuccess="退出成功";
    OperationSuccess="操作已成功";
    BackLabel="返回";
    
    Send="傳送";
    SelectEmoticon="選取表情";
    InsertQuickMessage="插入常用訊息";
    GreetingLongTime="嗨! 好久不見";
    GreetingHowAreYou="最近如何呀？";
    InviteTeaDate="有空嗎，一起下午茶吧？";
    ComfortRequest="心情不好，可以陪我傾偈嗎？";
    
    WeatherChat="今天天氣真好。";
    CommutingChat="剛剛下班，正在回家的路上。";
    ReplyLaterChat="沒問題的，我會盡快給您回覆。";
    ByeChat="Bye！下次再傾吧！";
    EncourageChat="加油呀！你一定可以的！";
    ResponseGreatChat="真的嗎? 這真是太好了。";
    EmptyAccountError="輸入的帳戶不能為空";
    EmptyPasswordError="輸入的密碼不能為空";
    SendGroupMessage="發群訊息";
    SendMessage="發訊息";
    DeleteAndBlockMenu="刪除並封鎖聯絡人";
    PhoneCall="撥打電話";
    ShareSpace="分享空間";
    // Each confirm prompt here ends with an opening single quote, so it is only a fragment: the
    // caller must append the contact name and the closing quote and question itself.
    ConfirmDeletePrompt="您確定要刪除'";
    ConfirmDeleteBlockPrompt="您確定要刪除並封鎖'";
    ConfirmBlockPrompt="您確定要封鎖'";
    ConfirmExitPrompt="您確定要退出'";
    ConfirmExitMessenger="您確定要退出Windows Live Messenger嗎？";
    ConfirmUnblockPrompt="您確定要解除阻止'";
    ConfirmSignOut="您確定要登出嗎？";
    FindMsnGroup="查找MSN群";
    EnterMailbox="進入信箱";
    EnterSpace="進入空間";
    EnterSearch="進入搜索";
    ViewHistory="查看歷史記錄";
    UpdateContactList="更新聯絡人清單";
    AutoLoginPrompt="即將登出並自動登入，是否繼續？";
    
    SortByGroup="依群組排序";
    SortByStatus="依狀態排序";
    SendMessageTo="發送訊息給...";
    CannotActOnSelf="您不能對自己進行操作";
    EndChat="結束對話";
    ConfirmEndChat="您確定要結束對話嗎?";
    SortByOpenTime="依開啟時間";
    SortByNewMessage="依是否有新訊息";
    SortByChatType="依對話類型";
    // This ends with a colon because the web address is appended after it; SmsSendInstruction and
    // CallInstruction likewise expect a number after their colon.
    OperationIncompleteWebNotice="操作未能完成，請退出程式後在手機流覽器輸入網址：";
    SignOut="登出";
    FindFriend="尋找好友";
    SortLabel="排序";
    ChatSort="對話排序";
    MemberList="成員列表";
    InviteContact="邀請聯絡人";
    SaveChatHistory="保存聊天記錄";
    FileName="文件名";
    Delete="刪除";
    NotAllowedRecipient="該聯絡人不在您的允許名單裏，您無法向其發送訊息";
    InvalidEmailAddress="電子郵件地址無效";
    InvalidCredentialFormat="用戶名或密碼格式有誤，請重新輸入";
    
    SignOutPrompt="登出提示";
    ExitPrompt="退出提示";
    AutoSmsFailed="自動發送短訊失敗，請您退出程式後再發送";
    ToLabel="到：";
    EditSmsLabel="編輯短訊: ";
    SmsSendInstruction="請您退出程式後發送短訊到：";
    CallInstruction="操作未能完成，請退出程式後呼叫：";
    // This ends with an escaped opening double quote, so the caller must append the e-mail address
    // and the closing quote to finish the sentence.
    FeatureUnavailable="此功能尚未提供。\n您可以選擇在PC或手機上發送電子郵件到\"";
    EmptyString="";
    ComposeSms="編寫短訊";
    SmsSendFailed="發送短訊失敗，請您退出程式後再發送";
    AllLeftChatClose="所有參與者都已離開對話,請關閉該對話";
    NoParticipants="無會話參與者";
    // The kick and blacklist notices end with a colon because the reason text entered by the other
    // party is appended after it.
    KickedReason="您已經被踢出，原因：";
    BlacklistedReason="您已经被加入黑名單，原因：";
    Kick="踢出";
    AddToBlacklist="加入黑名單";
    KickMenu="踢出";
    // EnterReasonA, EnterReasonB and EnterReasonC hold the same prompt, but each is its own field,
    // so different flows can be reworded independently.
    EnterReasonA="請輸入原因：";
    EnterReasonB="請輸入原因：";
    ReportUser="投訴此人";
    EnterReasonC="請輸入原因：";
    BlockUser="屏蔽此人";
    UnblockUser="解除屏蔽";
    InviteToCustomGroup="邀請加入自建群";
    EmailAddressLabel="電子郵件地址：";
    RequestSent="請求已發送";
    AddAsContact="添加為聯絡人";
    
    TagLine="匯聚您的網路世界";
    PleaseWait="請稍候...";
    Options="選項";
    PressHashKey="請按#鍵";
    SelectCall="點選撥打電話";
    SelectSendSms="點選發送短訊";
    SelectEnter="點選進入";
    // Full sentences like this are shown as they are, with nothing appended.
    OutOfMemory="內存不足。請嘗試關閉會話視窗或重新開啓軟體。";
    SubscriptionOffer="你可以訂購不限流量使用手機MSN的月費計劃。現在查看和訂購嗎？";
    // This question is the last assignment in the constructor, so every field is set before the
    // constructor returns.
    ShowPromptAgain="下次是否繼續提示？";
  }
  
}
