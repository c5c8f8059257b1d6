// The COPPA pages' part: their texts from the app, and the user's answers handed to the app (MRGSCOPPA).
var texts = JSON.parse(MRGSCOPPA.localization());
document.querySelectorAll('[data-text]').forEach(function (e) {
  if (texts[e.getAttribute('data-text')]) e.textContent = texts[e.getAttribute('data-text')];
});
function show(id) { document.getElementById(id).style.display = 'block'; }
function sendBirthday() {
  var date = document.getElementById('birthday').valueAsNumber;
  if (!isNaN(date)) MRGSCOPPA.birthday(String(Math.floor(date / 1000)));
}
function sendEmail() { MRGSCOPPA.email(document.getElementById('email').value.trim()); }
function emailFailed() { show('error'); }
function notConfirmed() { show('waiting'); }
